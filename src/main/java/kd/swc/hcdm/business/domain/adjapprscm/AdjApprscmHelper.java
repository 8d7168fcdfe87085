/* 定调薪方案：查询引用方案的在途申请单 */
package kd.swc.hcdm.business.domain.adjapprscm;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;


public final class AdjApprscmHelper {

    private AdjApprscmHelper() {
    }

    /**
     * 引用该方案（按方案 boid）且未审核完成的定调薪申请单（暂存、已提交、审核中）
     */
    public static DynamicObjectCollection queryOnWayAdjBillByAdjScmId(Long adjScmBoId) {
        // Matching on the scheme's boid catches bills that point at any version of the scheme;
        // only id and billno are read.
        QFilter filter = new QFilter("salaryadjscm.boid", "=", adjScmBoId).and(new QFilter("billstatus", "in", new String[] {"A", "B", "D"}));
        return QueryServiceHelper.query("hcdm_applybill", "id,billno", new QFilter[] {filter});
    }

    /** 各 boid 的最新方案版本（生效日期最晚的版本） */
    public static java.util.Map<Long, kd.bos.dataentity.entity.DynamicObject> queryAdjApprScmByIds(java.util.Set<Long> boIds) {
        java.util.Map<Long, kd.bos.dataentity.entity.DynamicObject> out = new java.util.HashMap<>(16);
        for (kd.bos.dataentity.entity.DynamicObject scm : new kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper("hcdm_salaryadjscm")
            .loadDynamicObjectArray(new QFilter[] {new QFilter("boid", "in", boIds)})) {
            kd.bos.dataentity.entity.DynamicObject cur = out.get(scm.getLong("boid"));
            java.util.Date d = scm.getDate("bsed");
            // A version replaces the kept one only when it has a date and the kept one has none or
            // an earlier one; on equal dates the first loaded stays, and an undated version is
            // kept only if no dated one appears. E.g. versions with no date, an earlier and a
            // later date leave the later one.
            if (cur == null || d != null && (cur.getDate("bsed") == null || d.after(cur.getDate("bsed")))) {
                out.put(scm.getLong("boid"), scm);
            }
        }
        return out;
    }
}
