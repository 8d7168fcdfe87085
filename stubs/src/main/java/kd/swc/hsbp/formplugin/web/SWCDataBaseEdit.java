/* Stand-in for the platform: the base of the salary cloud's edit plug-ins. */
package kd.swc.hsbp.formplugin.web;

import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class SWCDataBaseEdit extends HRDataBaseEdit {

    /** The application whose rights are checked: the form's, else the given one. */
    public String getCheckRightAppId(String defaultAppId) {
        String appId = getView().getFormShowParameter().getCheckRightAppId();
        return appId == null ? defaultAppId : appId;
    }
}
