/* 当前线程内的全局参数（如打印插件两个事件之间传递的数据） */
package kd.swc.hcdm.common.utils;

import java.util.HashMap;
import java.util.Map;


public final class GlobalParam {
    /**
     * Each thread lazily gets its own HashMap, so values set on one thread are invisible on
     * others. get returns null both for a missing key and for a key stored with null.
     */
    private static final ThreadLocal<Map<String, Object>> PARAMS = ThreadLocal.withInitial(HashMap::new);

    private GlobalParam() {
    }

    public static void set(String key, Object value) {
        PARAMS.get().put(key, value);
    }

    public static Object get(String key) {
        return PARAMS.get().get(key);
    }
}
