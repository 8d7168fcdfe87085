package kd.swc.hcdm.business.domain.applybill.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 定调薪申请单人员明细公共方法
 */
public final class ApplyBillPersonHelper {
    private ApplyBillPersonHelper() {
    }

    /**
     * 把结果写回明细行：按行标识找到行，对结果中有的每个字段，由 valueGetter 从
     * {field, newValue, oldValue, row} 得出要写的值
     */
    public static void setEntryValueByMap(Map<String, Map<String, Object>> resultMap, Map<String, DynamicObject> rowMap,
        Set<String> fields, Function<Map<String, Object>, Object> valueGetter) {
        resultMap.forEach((key, dataMap) -> {
            DynamicObject row = rowMap.get(key);
            if (row == null) {
                return;
            }
            for (String field : fields) {
                if (!dataMap.containsKey(field)) {
                    continue;
                }
                Map<String, Object> param = new HashMap<>(8);
                param.put("field", field);
                param.put("newValue", dataMap.get(field));
                param.put("oldValue", row.get(field));
                param.put("row", row);
                row.set(field, valueGetter.apply(param));
            }
        });
    }
}
