/*
 * Supplies the list columns that stay fixed while scrolling: none on a history list, and otherwise
 * sequence, version, employee name, employee number and file number, in that order.
 */
package kd.swc.hcdm.formplugin.adjfile;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import kd.swc.hcdm.formplugin.HCDMBaseFixedFieldListPlugin;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;

public final class AdjFileFixedFieldListPlugin extends HCDMBaseFixedFieldListPlugin {
    @Override
    protected List<String> getFixFieldList() {
        // 历史数据列表不冻结列
        if (BaseDataHisHelper.isHisList(this.getView())) {
            return Lists.newArrayList();
        }
        // Capacity 4 is only an initial size; the list grows to hold the five keys added below.
        List<String> fieldList = new ArrayList<>(4);

        // 序号
        fieldList.add("fseq");
        // 版本
        fieldList.add("hisversion");
        // 员工姓名
        fieldList.add("employee.name");
        // 员工编号
        fieldList.add("employee.empnumber");
        // 档案编号
        fieldList.add("number");

        return fieldList;
    }
}
