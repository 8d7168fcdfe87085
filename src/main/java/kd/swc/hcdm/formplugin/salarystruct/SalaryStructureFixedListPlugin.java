/*
 * Supplies the fixed fields of the salary structure list, in this order: created-org name, fseq,
 * name and number, returned to the base fixed-field plugin for its use.
 */
package kd.swc.hcdm.formplugin.salarystruct;

import java.util.ArrayList;
import java.util.List;

import kd.swc.hcdm.formplugin.HCDMBaseFixedFieldListPlugin;

/**
 * 薪资结构：列表固定字段插件
 */
public final class SalaryStructureFixedListPlugin extends HCDMBaseFixedFieldListPlugin {

    @Override
    protected List<String> getFixFieldList() {
        // 固定字段在此处添加
        List<String> fieldList = new ArrayList<>(3);
        fieldList.add("createorg.name");
        fieldList.add("fseq");
        fieldList.add("name");
        fieldList.add("number");
        return fieldList;
    }


}
