/* Stand-in for the platform: JSON (de)serialisation, handing on to fastjson. */
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
    public static String toJsonString(Object o) {
        return JSON.toJSONString(o);
    }

    public static <T> T fromJsonString(String s, Class<T> type) {
        return JSON.parseObject(s, type);
    }

    public static <T> List<T> fromJsonStringToList(String s, Class<T> type) {
        return JSON.parseArray(s, type);
    }
}
