/* Stand-in for the platform: a listbox control; the items added are recorded in its state "items" (id -> name), a click on an item tells the listeners. */
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ListboxItem;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;

public class Listbox extends Control {
    private final List<ListboxClickListener> listeners = new ArrayList<>();

    public void addListboxClickListener(ListboxClickListener listener) {
        listeners.add(listener);
    }

    public void addItems(List<ListboxItem> items) {
        Map<String, String> shown = new LinkedHashMap<>();
        items.forEach(i -> shown.put(i.getId(), i.getName()));
        state("items", shown);
    }

    /** The user's click on an item. */
    public void itemClick(String itemId) {
        for (ListboxClickListener l : new ArrayList<>(listeners)) {
            l.listboxClick(new ListboxEvent(this, itemId));
        }
    }
}
