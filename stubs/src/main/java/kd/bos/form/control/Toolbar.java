/* Stand-in for the platform: a toolbar: a click on one of its items is reported to its item click listeners. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    private final List<ItemClickListener> itemListeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener l) {
        itemListeners.add(l);
    }

    public void itemClick(String itemKey) {
        ItemClickEvent e = new ItemClickEvent(this, itemKey);
        new ArrayList<>(itemListeners).forEach(l -> l.itemClick(e));
    }
}
