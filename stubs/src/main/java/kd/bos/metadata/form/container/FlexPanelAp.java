/* Stand-in for the platform: the metadata of a panel built at run time. */
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


import kd.bos.metadata.form.control.LabelAp;

public class FlexPanelAp {
    private String key;
    private final List<LabelAp> items = new ArrayList<>();

    public void setKey(String key) {
        this.key = key;
    }

    public List<LabelAp> getItems() {
        return items;
    }

    public Map<String, Object> createControl() {
        List<Map<String, Object>> list = new ArrayList<>();
        items.forEach(i -> list.add(i.createControl()));
        list.addAll(fieldItems);
        Map<String, Object> map = new HashMap<>();
        map.put("key", key);
        map.put("items", list);
        return map;
    }

    private final List<Map<String, Object>> fieldItems = new ArrayList<>();

    /** Adds a field editor to the panel: its key, caption and kind. */
    public void addFieldItem(String fieldKey, String caption, String kind) {
        Map<String, Object> item = new HashMap<>();
        item.put("key", fieldKey);
        item.put("caption", caption);
        item.put("type", kind);
        fieldItems.add(item);
    }
}
