/* Stand-in for the platform: the page cache of an open form, kept in memory. */
package kd.bos.mvc.cache;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
    private static final Map<String, Map<String, String>> PAGES = new java.util.concurrent.ConcurrentHashMap<>();
    private final Map<String, String> values;

    public PageCache() {
        values = new HashMap<>();
    }

    /** The page cache of the page with this id, shared by every holder of the id. */
    public PageCache(String pageId) {
        values = PAGES.computeIfAbsent(pageId, k -> new HashMap<>());
    }

    public String get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public void put(Map<String, String> map) {
        map.forEach(this::put);
    }

    public void remove(String key) {
        values.remove(key);
    }

    public Map<String, String> getAll() {
        return new HashMap<>(values);
    }
}
