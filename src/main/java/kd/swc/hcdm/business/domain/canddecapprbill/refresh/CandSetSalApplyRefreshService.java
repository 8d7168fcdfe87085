/*
 * Refreshes the person fields of a candidate salary apply bill from its onboarding record. It
 * loads the fields through CandidateDecApprovalBillServiceHelper.getOnbrdInfoProperty, compares
 * each one with the bill and sets those that differ. It returns a RefreshResult naming the changed
 * fields.
 */
package kd.swc.hcdm.business.domain.canddecapprbill.refresh;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hcdm.business.domain.canddecapprbill.CandidateDecApprovalBillServiceHelper;
import kd.swc.hcdm.business.domain.canddecapprbill.refresh.entity.RefreshResult;

/**
 * 按最新入职信息刷新候选人定薪申请单的人员信息
 */
public final class CandSetSalApplyRefreshService {

    private CandSetSalApplyRefreshService() {
    }

    /**
     * 校验并把入职信息的最新人员字段写到申请单上，返回变化的字段
     */
    @SuppressWarnings("unchecked")
    public static RefreshResult validateAndRefreshPersonByApply(DynamicObject apply) {
        RefreshResult result = new RefreshResult();
        long onBrdId = apply.getLong("onbrdinfo.id");
        Map<String, Object> resultMap = CandidateDecApprovalBillServiceHelper.getOnbrdInfoProperty(Collections.singletonList(onBrdId));
        Map<String, Map<String, Object>> data = (Map<String, Map<String, Object>>) resultMap.get("data");
        // Looks up with the string form of the id, matching the keys built by
        // getOnbrdInfoProperty.
        Map<String, Object> person = data.get(String.valueOf(onBrdId));
        // An onboarding id of 0, or one with no record, returns with only the error message set.
        if (onBrdId == 0 || person == null) {
            result.setErrorMsg("候选人的入职信息不存在，无法刷新。");
            return result;
        }
        result.setSuccess(true);
        List<String> changed = new ArrayList<>();
        person.forEach((field, value) -> {
            Object old = apply.get(field);
            // Base-data values on the bill are compared by primary key, matching the ids held in
            // person.
            Object oldValue = old instanceof DynamicObject ? ((DynamicObject) old).getPkValue() : old;
            // An empty string from onboarding does not replace a null on the bill and is not
            // counted as a change.
            if (!Objects.equals(oldValue, value) && !("".equals(value) && oldValue == null)) {
                apply.set(field, value);
                // adminorg and manageadminorg can both be reported, since both come from the same
                // onboarding org.
                changed.add(CandidateDecApprovalBillServiceHelper.PERSON_FIELD_NAMES.get(field));
            }
        });
        result.setChange(!changed.isEmpty());
        // Names are joined with 、 in field order. For example, a change to empname and adminorg
        // gives 姓名、行政组织.
        result.setChangedMsg(String.join("、", changed));
        return result;
    }
}
