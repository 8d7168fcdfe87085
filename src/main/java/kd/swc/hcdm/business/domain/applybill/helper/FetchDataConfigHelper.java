/* 取数配置：取数来源实体的字段类型（codeMap）、名称（nameMap）和引用实体（sourceMap） */
package kd.swc.hcdm.business.domain.applybill.helper;

import java.util.Map;

import kd.bos.entity.EntityType;
import kd.swc.hcdm.business.domain.adjapplication.service.AdjConfirmFetchData;

public final class FetchDataConfigHelper {
    private FetchDataConfigHelper() {
    }

    /** 基础资料字段在条件中以“字段.id”出现，其引用实体也按此键可查 */
    public static Map<String, Map<String, String>> getPropertyClassMap(Map<String, EntityType> entities) {
        Map<String, Map<String, String>> map = AdjConfirmFetchData.getPropertyClassMap(entities);
        // sourceMap is copied so the map being iterated is not changed by the puts. Each field
        // keeps its entry and gains a second key; for example, adminorg and adminorg.id both map
        // to the same entity.
        Map<String, String> sourceMap = new java.util.HashMap<>(map.get("sourceMap"));
        map.get("sourceMap").forEach((field, entity) -> sourceMap.put(field + ".id", entity));
        map.put("sourceMap", sourceMap);
        return map;
    }
}
