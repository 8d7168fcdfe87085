/* Stand-in for the platform: a button. */
package kd.bos.form.control;

public class Button extends Control {
    /** A plug-in listening to the button's items hears their clicks (BaseView.itemClick). */
    public void addItemClickListener(kd.bos.form.control.events.ItemClickListener listener) {
        if (listener instanceof kd.bos.form.plugin.AbstractFormPlugin) {
            ((kd.bos.form.plugin.AbstractFormPlugin) listener).addItemClickListeners(getKey());
        }
    }
}
