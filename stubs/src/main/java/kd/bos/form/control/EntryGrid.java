/* Stand-in for the platform: the grid of an entry; column properties are recorded as states of the column key. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;

public class EntryGrid extends Control {
    private final List<EntryGridBindDataListener> bindListeners = new ArrayList<>();

    public void addDataBindListener(EntryGridBindDataListener listener) {
        bindListeners.add(listener);
    }

    public void setColumnProperty(String column, String property, Object value) {
        ((kd.bos.mvc.base.BaseView) getView()).state(column).put(property, value);
    }

    /** Binds the grid: its listeners hear it. */
    public void bindData() {
        for (EntryGridBindDataListener l : new ArrayList<>(bindListeners)) {
            l.entryGridBindData(new EntryGridBindDataEvent(this));
        }
    }
}
