/* Stand-in for the platform: the page cache of an open form. */
package kd.bos.form;

import java.util.Map;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void put(Map<String, String> values);

    void remove(String key);

    Map<String, String> getAll();

    default void saveChanges() {
    }

    default String getBigObject(String key) {
        return get(key);
    }

    default void putBigObject(String key, String value) {
        put(key, value);
    }
}
