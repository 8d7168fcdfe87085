package kd.swc.hcdm.business.domain.salarystandard;

import com.alibaba.fastjson.JSON;

/**
 * 标准表对象在页面参数中的序列化（JSON）
 */
public final class SalaryStandardSerializationUtils {

    private SalaryStandardSerializationUtils() {
    }

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }

    /** The object of the JSON, or null for a blank or "null" text. */
    public static Object fromJsonString(String json, Class<?> type) {
        return json == null || json.isEmpty() ? null : JSON.parseObject(json, type);
    }
}
