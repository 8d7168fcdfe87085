/* Stand-in for the platform: the plug-in of an embedded page that takes over the status of its host page. */
package kd.bos.form.control.embedform;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ViewStatusPlugin extends AbstractFormPlugin {
    @Override
    public void beforeBindData(EventObject e) {
        IFormView parent = getView().getParentView();
        if (parent != null) {
            getView().setStatus(parent.getFormShowParameter().getStatus());
        }
    }
}
