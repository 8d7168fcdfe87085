/* Stand-in for the platform: the base of the HR cloud's edit plug-ins. */
package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

public class HRDataBaseEdit extends AbstractFormPlugin {

    /** The application whose permissions are checked: the form's "checkRightAppId" parameter, else the default. */
    protected String getCheckRightAppId(String defaultAppId) {
        Object appId = getView().getFormShowParameter().getCustomParam("checkRightAppId");
        return appId == null ? defaultAppId : appId.toString();
    }
}
