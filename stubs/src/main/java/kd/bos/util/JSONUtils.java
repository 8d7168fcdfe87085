/* Stand-in for the platform: JSON helpers, handed on to fastjson. */
package kd.bos.util;

import java.io.IOException;


import com.alibaba.fastjson.JSON;

public class JSONUtils {
    public static String toString(Object o) throws IOException {
        return JSON.toJSONString(o);
    }

    public static <T> T cast(String json, Class<T> type) throws IOException {
        T value = json == null ? null : JSON.parseObject(json, type);
        if (value == null && type == java.util.Map.class) {
            return type.cast(new java.util.HashMap<>());
        }
        return value;
    }
}
