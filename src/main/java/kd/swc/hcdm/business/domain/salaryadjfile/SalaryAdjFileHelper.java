package kd.swc.hcdm.business.domain.salaryadjfile;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hcdm.business.domain.salarystandardscm.SalaryStandardScmHelper;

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
        for (Map.Entry<Long, List<DynamicObject>> e : SalaryStandardScmHelper.queryStdScmMapByStructureIds(structureIds).entrySet()) {
            Set<Long> ids = new HashSet<>();
            e.getValue().forEach(scm -> ids.add(scm.getLong("id")));
            map.put(e.getKey(), ids);
        }
        return map;
    }
}
