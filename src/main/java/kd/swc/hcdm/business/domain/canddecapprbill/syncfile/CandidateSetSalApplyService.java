/*
 * Static helpers for candidate salary application bills. Before submit, they count or prompt about
 * candidates whose onboarding status is not ENROLLED. Before save, they link an application to the
 * candidate's existing salary file. Every prompt ends with a question chosen from the operation
 * key. matchAndSetExistFile returns its outcome in a small map under "errorMsg" or "confirmMsg",
 * and it writes adjfile only when isSetFile is true.
 */
package kd.swc.hcdm.business.domain.canddecapprbill.syncfile;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 候选人定薪申请单：提交前的入职确认，保存前匹配已有定调薪档案
 */
public final class CandidateSetSalApplyService {

    /** 入职状态：已入职 */
    private static final String ENROLLED = "3";

    private CandidateSetSalApplyService() {
    }

    /**
     * 所选申请单中候选人尚未入职的张数
     */
    public static int queryNotEntryNumByIds(Set<Long> applyIds) {
        // The count covers bills among the given ids whose onboarding enroll status differs from
        // ENROLLED; ids with no loaded bill add nothing to it.
        QFilter filter = new QFilter("id", "in", applyIds).and("onbrdinfo.enrollstatus", "!=", ENROLLED);
        return new SWCDataServiceHelper("hcdm_canddecapprbill").loadDynamicObjectArray(filter.toArray()).length;
    }

    public static String getEntryConfirmMsg(String operateKey, int count) {
        return MessageFormat.format("所选申请单中有{0}名候选人尚未入职，{1}", count, action(operateKey));
    }

    /**
     * 候选人尚未入职时的确认提示，已入职时为 null
     */
    public static String isNeedShowEntryConfirm(String operateKey, DynamicObject bill) {
        DynamicObject onBrd = bill.getDynamicObject("onbrdinfo");
        // A bill with no onboarding record is treated like an enrolled one, so no confirmation is
        // asked.
        if (onBrd == null || ENROLLED.equals(onBrd.getString("enrollstatus"))) {
            return null;
        }
        return "候选人尚未入职，" + action(operateKey);
    }

    private static String action(String operateKey) {
        // Only the "submiteffect" operation gets the submit-and-take-effect wording; every other
        // key, null included, gets the plain submit wording.
        return "submiteffect".equals(operateKey) ? "是否继续提交生效？" : "是否继续提交？";
    }

    /**
     * 按候选人入职后的员工与薪酬管理属地匹配已有定调薪档案：唯一匹配时关联到申请单并请用户确认，
     * 多个时报错，没有或已关联时无提示（空 map）
     */
    public static Map<String, String> matchAndSetExistFile(DynamicObject apply, boolean isSetFile, String operateKey) {
        Map<String, String> msg = new HashMap<>(2);
        long employeeId = apply.getLong("employee.id");
        // No lookup happens when the employee is still empty (id 0) or a file is already linked;
        // the caller then receives the empty map.
        if (employeeId == 0 || apply.getDynamicObject("adjfile") != null) {
            return msg;
        }
        QFilter filter = new QFilter("employee", "=", employeeId).and("country", "=", apply.getLong("country.id"));
        DynamicObject[] files = new SWCDataServiceHelper("hcdm_adjfileinfo").loadDynamicObjectArray(filter.toArray());
        // Files are matched on both employee and country. Two or more hits give only an error, and
        // no file is set.
        if (files.length > 1) {
            msg.put("errorMsg", MessageFormat.format("候选人存在{0}个定调薪档案，无法匹配。", files.length));
        } else if (files.length == 1) {
            // With isSetFile false, the single match is only reported through the confirmation
            // text and the bill stays unchanged.
            if (isSetFile) {
                apply.set("adjfile", files[0]);
            }
            msg.put("confirmMsg", MessageFormat.format("已匹配到候选人的定调薪档案{0}，定薪结果将记入该档案，是否继续？", files[0].getString("number")));
        }
        return msg;
    }
}
