/* Stand-in for the platform: the base of the salary cloud's form plug-ins (item clicks, permission app id). */
package kd.swc.hsbp.formplugin.web;


import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class SWCBaseFormPlugin extends AbstractFormPlugin implements ItemClickListener {
    public void addItemClickListeners(String... keys) {
        for (String key : keys) {
            Object c = getView().getControl(key);
            if (c instanceof kd.bos.form.control.Toolbar) {
                ((kd.bos.form.control.Toolbar) c).addItemClickListener(this);
            }
        }
    }

    /** The application whose permissions the form checks: the one the form was opened from, else the given one. */
    public String getCheckRightAppId(String defaultAppId) {
        String appId = getView().getFormShowParameter().getCustomParam("checkRightAppId");
        return appId == null ? defaultAppId : appId;
    }
}
