/* Stand-in for the platform: one row of print data, field by key. */
package kd.bos.print.core.data;

import java.util.LinkedHashMap;
import java.util.Map;


import kd.bos.print.core.data.field.Field;

public class DataRowSet {
    private final Map<String, Field> fields = new LinkedHashMap<>();

    public void put(String key, Field field) {
        fields.put(key, field);
    }

    public Field getField(String key) {
        Field f = fields.get(key);
        return f == null ? new Field(null) : f;
    }

    /** The row's values, as the print engine keeps them. */
    public Map<String, Object> values() {
        Map<String, Object> map = new LinkedHashMap<>();
        fields.forEach((k, f) -> map.put(k, f.getValue()));
        return map;
    }
}
