/* Stand-in for the platform: the base of a salary form plug-in. */
package kd.swc.hsbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;


public class SWCBaseFormPlugin extends AbstractFormPlugin {
    /** The app whose rights are checked: the form's checkRightAppId parameter, else the given default. */
    public String getCheckRightAppId(String defaultAppId) {
        Object appId = getView().getFormShowParameter().getCustomParam("checkRightAppId");
        return appId == null ? defaultAppId : appId.toString();
    }
}
