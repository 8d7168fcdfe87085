/* Stand-in for the platform: the editor of a basedata field, whose lookup (F7) listeners add filters. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return f7Listeners;
    }

    public void hideTips() {
        state("tips", false);
    }

    private final List<java.util.function.Consumer<kd.bos.form.field.events.BeforeF7ViewDetailEvent>> viewDetailListeners = new ArrayList<>();

    public void addBeforeF7ViewDetailListener(java.util.function.Consumer<kd.bos.form.field.events.BeforeF7ViewDetailEvent> listener) {
        viewDetailListeners.add(listener);
    }

    public List<java.util.function.Consumer<kd.bos.form.field.events.BeforeF7ViewDetailEvent>> getBeforeF7ViewDetailListeners() {
        return viewDetailListeners;
    }

    public String getFieldKey() {
        return getKey();
    }

    /** The user clicks the field: its lookup opens. */
    public void click() {
        ((kd.bos.mvc.base.BaseView) getView()).f7(getKey(), 0);
    }
}
