/* Stand-in for the platform: a toolbar; a click on one of its items calls the item-click listeners. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;


import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class Toolbar extends Control {
    private final List<AbstractFormPlugin> itemListeners = new ArrayList<>();

    public void addItemClickListener(AbstractFormPlugin listener) {
        itemListeners.add(listener);
    }

    public void clickItem(String itemKey) {
        BeforeItemClickEvent e = new BeforeItemClickEvent(this, itemKey);
        itemListeners.forEach(l -> l.beforeItemClick(e));
    }
}
