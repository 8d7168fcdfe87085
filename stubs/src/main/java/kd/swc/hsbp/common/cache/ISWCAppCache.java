/* Stand-in for the platform: an application cache region. */
package kd.swc.hsbp.common.cache;

public interface ISWCAppCache {
    <T> T get(String key, Class<T> type);

    void put(String key, Object value);

    void remove(String key);

    void clear();
}
