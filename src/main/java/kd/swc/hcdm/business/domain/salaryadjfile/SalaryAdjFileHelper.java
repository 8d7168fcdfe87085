/*
 * Maps salary structures to the salary schemes that use them. Two methods go through
 * SalaryStandardScmHelper.queryStdScmMapByStructureIds and keep only scheme ids.
 * getStdscmAllIdsBySalaryStructureIds instead queries hcdm_stdscm directly on its structure field.
 */
package kd.swc.hcdm.business.domain.salaryadjfile;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hcdm.business.domain.salarystandardscm.SalaryStandardScmHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 定调薪档案辅助
 */
public final class SalaryAdjFileHelper {

    private SalaryAdjFileHelper() {
    }

    /**
     * 候选人定薪可用的薪酬体系：薪酬结构id -> 使用它的薪酬体系id
     */
    public static Map<Long, Set<Long>> getStdscmIdsBySalaryStructureIdsOfCand(Set<Long> structureIds) {
        Map<Long, Set<Long>> map = new HashMap<>(structureIds.size());
        // Structures absent from the helper's result get no entry.
        for (Map.Entry<Long, List<DynamicObject>> e : SalaryStandardScmHelper.queryStdScmMapByStructureIds(structureIds).entrySet()) {
            Set<Long> ids = new HashSet<>();
            // Only the scheme ids are kept, collapsed into a set.
            e.getValue().forEach(scm -> ids.add(scm.getLong("id")));
            map.put(e.getKey(), ids);
        }
        return map;
    }

    /**
     * 薪酬结构id -> 关联该结构的全部薪酬体系id
     */
    public static Map<Long, Set<Long>> getStdscmAllIdsBySalaryStructureIds(Set<Long> structureIds) {
        Map<Long, Set<Long>> map = new HashMap<>(structureIds.size());
        // Reads each scheme's structure ids through the fbasedataid column of the structure field.
        for (DynamicObject row : new SWCDataServiceHelper("hcdm_stdscm").queryOriginalArray("id,salaystructure.fbasedataid",
            new QFilter[] {new QFilter("salaystructure.fbasedataid", "in", structureIds)})) {
            long structureId = row.getLong("salaystructure.fbasedataid");
            // Rows for structures that were not asked for are dropped.
            if (structureIds.contains(structureId)) {
                map.computeIfAbsent(structureId, k -> new HashSet<>()).add(row.getLong("id"));
            }
        }
        return map;
    }

    /**
     * 选择薪酬结构后带出的薪酬体系：唯一使用该结构的已审核可用薪酬体系，没有或不唯一时为空
     */
    public static Long changeSalaryStructure(long structureId) {
        List<DynamicObject> scms = SalaryStandardScmHelper.queryStdScmMapByStructureIds(Collections.singleton(structureId)).get(structureId);
        // Two schemes give null, no schemes give null, and exactly one gives its id.
        return scms == null || scms.size() != 1 ? null : scms.get(0).getLong("id");
    }
}
