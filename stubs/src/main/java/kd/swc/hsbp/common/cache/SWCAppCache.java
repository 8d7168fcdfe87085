/* Stand-in for the platform: application cache regions kept in memory; an entry is gone once its timeout passes. */
package kd.swc.hsbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;


public class SWCAppCache implements ISWCAppCache {
    private static final Map<String, SWCAppCache> REGIONS = new ConcurrentHashMap<>();
    private final Map<String, Object[]> values = new ConcurrentHashMap<>();

    public static ISWCAppCache get(String region) {
        return REGIONS.computeIfAbsent(region, k -> new SWCAppCache());
    }

    public <T> T get(String key, Class<T> type) {
        Object[] v = values.get(key);
        if (v == null || (long) v[1] < System.currentTimeMillis()) {
            values.remove(key);
            return null;
        }
        return type.cast(v[0]);
    }

    public void put(String key, Object value, int timeoutSeconds) {
        values.put(key, new Object[] {value, System.currentTimeMillis() + timeoutSeconds * 1000L});
    }

    public void remove(String key) {
        values.remove(key);
    }
}
