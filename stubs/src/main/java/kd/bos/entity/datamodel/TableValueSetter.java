/* Stand-in for the platform: rows of values to create entry rows from. */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields.addAll(Arrays.asList(fields));
    }

    /**
     * The values are ignored in this stub; the platform fills the field's column with them.
     */
    public void addField(String field, Object... values) {
        fields.add(field);
    }

    public void addRow(Object... values) {
        rows.add(values);
    }

    public int getCount() {
        return rows.size();
    }

    public List<String> getFields() {
        return fields;
    }

    public Object getValue(String field, int row) {
        int i = fields.indexOf(field);
        Object[] r = rows.get(row);
        return i < r.length ? r[i] : null;
    }
}
