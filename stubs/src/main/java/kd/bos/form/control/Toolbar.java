/* Stand-in for the platform: a toolbar; a click on an item goes to its listeners, then runs the item's operation. */
package kd.bos.form.control;


import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    private final List<ItemClickListener> itemListeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        itemListeners.add(listener);
    }

    /** A click on an item as the user makes it; false when a listener cancels it. */
    public boolean clickItem(String itemKey, String operationKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener l : new ArrayList<>(itemListeners)) {
            l.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return false;
        }
        for (ItemClickListener l : new ArrayList<>(itemListeners)) {
            l.itemClick(new ItemClickEvent(this, itemKey, operationKey));
        }
        if (operationKey != null) {
            getView().invokeOperation(operationKey);
        }
        return true;
    }
}
