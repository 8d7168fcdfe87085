/*
 * Gives the base fixed-column plugin the candidate salary-setting apply list's fixed columns, in
 * order: sequence, avatar, candidate name and candidate number.
 */
package kd.swc.hcdm.formplugin.canddecapprbill;

import java.util.ArrayList;
import java.util.List;

import kd.swc.hcdm.formplugin.HCDMBaseFixedFieldListPlugin;

/**
 * 候选人定薪申请固定列插件
 */
public final class CandidateDecApprovalBillFixedFieldListPlugin extends HCDMBaseFixedFieldListPlugin {

    /**
     * 获取需要配置的固定列字段
     */
    @Override
    protected List<String> getFixFieldList() {
        List<String> fieldList = new ArrayList<>(4);
        fieldList.add("fseq");
        fieldList.add("avatar");
        fieldList.add("candidate.name");
        fieldList.add("candidate.number");
        return fieldList;
    }
}
