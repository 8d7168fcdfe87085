/*
 * Helpers for the candidate salary apply bill. They read the bill type's default values from its
 * JSON parameter, fill an empty base-data field by id and write per-row processing results back to
 * entry rows matched by key. The methods are independent and keep no state.
 */
package kd.swc.hcdm.business.domain.canddecapprbill;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 候选人定薪申请单：单据类型默认值，处理结果写回明细行
 */
public final class CandidateBillHelper {

    private CandidateBillHelper() {
    }

    /**
     * 单据类型的默认值（单据类型参数 paramvalue，JSON：字段 -> 值，基础资料为id）
     */
    public static Map<String, Object> getBillTypeDefaultValue(DynamicObject billType) {
        String param = billType == null ? null : billType.getString("paramvalue");
        // A null bill type or an empty parameter gives an empty map. Otherwise the parsed JSON
        // object, which is itself a Map, is returned.
        return param == null || param.isEmpty() ? new HashMap<>(0) : JSON.parseObject(param);
    }

    /** 基础资料字段为空时按id带出默认的基础资料 */
    public static void handleBasedataProp(DynamicObject target, String key, Object value, String baseEntityId) {
        // Fills the field only when it is empty, so a value already on the target is kept. value
        // is the id to load from baseEntityId.
        if (target.get(key) == null) {
            target.set(key, new SWCDataServiceHelper(baseEntityId).loadSingle(value));
        }
    }

    /**
     * 把每行的处理结果写回对应的明细行：只写给定字段（null 时写结果中该行有的全部字段）
     */
    public static void setEntryValueByMap(Map<String, Map<String, Object>> data, Map<String, DynamicObject> rowMap, Set<String> fields,
        Function<Map<String, Object>, Object> resultCalFunction) {
        data.forEach((key, result) -> {
            DynamicObject row = rowMap.get(key);
            // Results whose key has no matching row are skipped.
            if (row == null) {
                return;
            }
            for (Map.Entry<String, Object> e : result.entrySet()) {
                String field = e.getKey();
                // A field is written only if the row's entity has it, it is not id or seq, and,
                // when fields is given, fields contains it. For example, with fields {amount}, the
                // result {amount, id, note} writes only amount.
                if (row.getDataEntityType().getProperty(field) != null && !"id".equals(field) && !"seq".equals(field)
                    && (fields == null || fields.contains(field))) {
                    row.set(field, e.getValue());
                }
            }
        });
    }
}
