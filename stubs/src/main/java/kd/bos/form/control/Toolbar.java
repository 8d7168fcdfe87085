/* Stand-in for the platform: a toolbar (a container of items); the plug-ins listening to it hear its item clicks. */
package kd.bos.form.control;


import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends kd.bos.form.container.Container {
    /** A plug-in listening to the toolbar hears its item clicks (BaseView.itemClick). */
    public void addItemClickListener(ItemClickListener listener) {
        if (listener instanceof kd.bos.form.plugin.AbstractFormPlugin) {
            ((kd.bos.form.plugin.AbstractFormPlugin) listener).addItemClickListeners(getKey());
        }
    }
}
