package kd.swc.hcdm.business.domain.applybill.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 定调薪申请单校验的公共方法
 */
public final class ApplyBillValidateHelper {
    private ApplyBillValidateHelper() {
    }

    /**
     * 薪酬体系包含的薪酬结构和项目，按体系 id 给出 "结构id#项目id"
     */
    public static Map<Long, Set<String>> queryScmItemMap(Set<Long> stdScmIds, String appScope, Object ext) {
        Map<Long, Set<String>> out = new HashMap<>(16);
        if (stdScmIds == null || stdScmIds.isEmpty()) {
            return out;
        }
        for (DynamicObject scm : new SWCDataServiceHelper("hcdm_stdscm").loadDynamicObjectArray(
            new QFilter[] {new QFilter("id", "in", stdScmIds)})) {
            Set<String> items = out.computeIfAbsent(scm.getLong("id"), k -> new HashSet<>());
            for (DynamicObject s : scm.getDynamicObjectCollection("salaystructure")) {
                DynamicObject structure = s.getDynamicObject("fbasedataid");
                if (structure == null) {
                    continue;
                }
                for (DynamicObject e : structure.getDynamicObjectCollection("entryentity")) {
                    items.add(structure.getLong("id") + "#" + e.getLong("standarditem.id"));
                }
            }
        }
        return out;
    }
}
