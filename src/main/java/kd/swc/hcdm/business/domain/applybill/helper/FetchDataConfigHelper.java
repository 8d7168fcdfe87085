/* 取数配置：取数来源实体的字段类型（codeMap）、名称（nameMap）和引用实体（sourceMap） */
package kd.swc.hcdm.business.domain.applybill.helper;

import java.util.Map;

import kd.bos.entity.EntityType;
import kd.swc.hcdm.business.domain.adjapplication.service.AdjConfirmFetchData;

public final class FetchDataConfigHelper {
    private FetchDataConfigHelper() {
    }

    public static Map<String, Map<String, String>> getPropertyClassMap(Map<String, EntityType> entities) {
        return AdjConfirmFetchData.getPropertyClassMap(entities);
    }
}
