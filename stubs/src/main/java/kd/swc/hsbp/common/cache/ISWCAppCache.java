/* Stand-in for the platform: an application cache region. */
package kd.swc.hsbp.common.cache;

public interface ISWCAppCache {
    <T> T get(String key, Class<T> type);

    void put(String key, Object value);

    void remove(String key);

    void clear();

    /** Puts a value for the given seconds; the in-memory stand-in keeps it for the session. */
    default void put(String key, Object value, int timeoutSeconds) {
        put(key, value);
    }
}
