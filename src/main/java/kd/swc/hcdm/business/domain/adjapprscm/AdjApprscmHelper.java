package kd.swc.hcdm.business.domain.adjapprscm;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 定调薪方案的公共方法
 */
public final class AdjApprscmHelper {
    private AdjApprscmHelper() {
    }

    /**
     * 各 boid 的最新方案版本（生效日期最晚的版本）
     */
    public static Map<Long, DynamicObject> queryAdjApprScmByIds(Set<Long> boIds) {
        Map<Long, DynamicObject> out = new HashMap<>(16);
        for (DynamicObject scm : new SWCDataServiceHelper("hcdm_adjapprscm").loadDynamicObjectArray(
            new QFilter[] {new QFilter("boid", "in", boIds)})) {
            DynamicObject cur = out.get(scm.getLong("boid"));
            if (cur == null || scm.getDate("bsed") != null && (cur.getDate("bsed") == null || scm.getDate("bsed").after(cur.getDate("bsed")))) {
                out.put(scm.getLong("boid"), scm);
            }
        }
        return out;
    }
}
