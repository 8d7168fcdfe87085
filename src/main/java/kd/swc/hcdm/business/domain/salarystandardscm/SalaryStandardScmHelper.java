/*
 * Finds which salary structures are used by audited, usable salary schemes, with a single query
 * over all the given structures.
 */
package kd.swc.hcdm.business.domain.salarystandardscm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪酬体系查询
 */
public final class SalaryStandardScmHelper {

    private SalaryStandardScmHelper() {
    }

    /**
     * 薪酬结构id -> 使用该结构的已审核、可用的薪酬体系
     */
    public static Map<Long, List<DynamicObject>> queryStdScmMapByStructureIds(Set<Long> structureIds) {
        // Structures that no scheme uses get no key, so looking them up returns null.
        Map<Long, List<DynamicObject>> map = new HashMap<>(structureIds.size());
        // status "C" and enable "1" are the values the query is limited to.
        QFilter filter = new QFilter("salaystructure.fbasedataid", "in", structureIds).and("status", "=", "C").and("enable", "=", "1");
        for (DynamicObject scm : new SWCDataServiceHelper("hcdm_stdscm").loadDynamicObjectArray(filter.toArray())) {
            for (DynamicObject row : scm.getDynamicObjectCollection("salaystructure")) {
                long structureId = row.getLong("fbasedataid");
                // A scheme can list structures that were not asked for, so only the requested ones
                // are kept. A scheme that uses several requested structures is added to each of
                // their lists.
                if (structureIds.contains(structureId)) {
                    map.computeIfAbsent(structureId, k -> new ArrayList<>()).add(scm);
                }
            }
        }
        return map;
    }
}
