/*
 * Supplies the fixed fields of the stdscm list, in this order: fseq, number and name, returned to
 * the base fixed-field plugin for its use.
 */
package kd.swc.hcdm.formplugin.stdscm;

import java.util.ArrayList;
import java.util.List;

import kd.swc.hcdm.formplugin.HCDMBaseFixedFieldListPlugin;

/**
 * 列表固定字段插件
 */
public final class StdScmFixedFieldListPlugin extends HCDMBaseFixedFieldListPlugin {

    @Override
    protected List<String> getFixFieldList() {
        // 固定字段在此处添加
        List<String> stdscmFixFieldList = new ArrayList<>(4);
        stdscmFixFieldList.add("fseq");
        stdscmFixFieldList.add("number");
        stdscmFixFieldList.add("name");
        return stdscmFixFieldList;
    }
}
