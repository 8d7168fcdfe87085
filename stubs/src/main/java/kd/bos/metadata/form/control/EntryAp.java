/* Stand-in for the platform: the design-time layout of an entry grid: its columns (field key, caption, editor kind). */
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;

public class EntryAp {
    private String key;
    private final List<Map<String, Object>> columns = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /** Adds a column; the editor is made by the given control class when the grid is built. */
    public void addColumn(String fieldKey, String caption, Class<? extends FieldEdit> editor) {
        Map<String, Object> column = new LinkedHashMap<>();
        column.put("id", fieldKey);
        column.put("caption", caption);
        column.put("editor", editor);
        columns.add(column);
    }

    public List<Map<String, Object>> getColumns() {
        return columns;
    }

    /** The client configuration of the grid: its id and its columns. */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("id", key);
        List<Map<String, Object>> cols = new ArrayList<>();
        for (Map<String, Object> c : columns) {
            Map<String, Object> col = new LinkedHashMap<>(c);
            col.remove("editor");
            cols.add(col);
        }
        control.put("columns", cols);
        return control;
    }

    /** The runtime grid with an editor per column. */
    @SuppressWarnings("unchecked")
    public Control buildRuntimeControl() {
        EntryGrid grid = new EntryGrid();
        grid.setKey(key);
        for (Map<String, Object> c : columns) {
            try {
                FieldEdit edit = ((Class<? extends FieldEdit>) c.get("editor")).getDeclaredConstructor().newInstance();
                edit.setKey((String) c.get("id"));
                grid.getItems().add(edit);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return grid;
    }

    /** Adds a column that the grid keeps hidden (visible false). */
    public void addColumn(String fieldKey, String caption, Class<? extends FieldEdit> editor, boolean visible) {
        addColumn(fieldKey, caption, editor);
        columns.get(columns.size() - 1).put("visible", visible);
    }
}
