/*
 * Loads every hcdm_salarystandard record whose id is in the given set with one "in" filter and
 * indexes the records by their id. Ids with no stored record are simply absent from the returned
 * map, so callers must allow for null lookups.
 */
package kd.swc.hcdm.business.domain.stdapplication.service;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪酬标准表的应用服务：按 id 读取标准表
 */
public class SalaryStdApplicationService {

    /** The stored standards of the ids, by id. */
    public Map<Long, DynamicObject> queryStdObj(Set<Long> ids) {
        // The set size is only a capacity hint; the map may hold fewer entries.
        Map<Long, DynamicObject> map = new HashMap<>(ids.size());
        for (DynamicObject std : new SWCDataServiceHelper("hcdm_salarystandard").loadDynamicObjectArray(new QFilter[] {new QFilter("id", "in", ids)})) {
            map.put(std.getLong("id"), std);
        }
        return map;
    }
}
