/* Stand-in for the platform: a control of a form by key; what a plug-in sets on it is recorded in its view. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.mvc.base.BaseView;

public class Control {
    private String key;
    private IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public List<ClickListener> getClickListeners() {
        return clickListeners;
    }

    /** Records a state of this control in its view, where the client reads it. */
    protected void state(String name, Object value) {
        ((BaseView) view).state(key).put(name, value);
    }

    /** The control's own styles (recorded as state "customstyles"). */
    public void setCustomeStyles(String customStyles) {
        state("customstyles", customStyles);
    }

    /** The control's metadata as the client gets it: its key and its recorded states. */
    public java.util.Map<String, Object> createClientConfig() {
        java.util.Map<String, Object> config = new java.util.HashMap<>(((BaseView) view).state(key));
        config.put("key", key);
        return config;
    }
}
