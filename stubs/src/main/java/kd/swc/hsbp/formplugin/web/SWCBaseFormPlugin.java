/* Stand-in for the platform: the base of a salary form plug-in. */
package kd.swc.hsbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;


public class SWCBaseFormPlugin extends AbstractFormPlugin implements kd.bos.form.control.events.ItemClickListener {

    /** The app whose rights are checked: the one the form was opened with, else the given default. */
    public String getCheckRightAppId(String defaultAppId) {
        String appId = getView().getFormShowParameter().getCheckRightAppId();
        return appId == null || appId.isEmpty() ? defaultAppId : appId;
    }
}
