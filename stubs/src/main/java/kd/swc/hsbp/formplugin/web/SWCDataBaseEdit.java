/* Stand-in for the platform: the base of the salary cloud's edit plug-ins. */
package kd.swc.hsbp.formplugin.web;

import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class SWCDataBaseEdit extends HRDataBaseEdit {
    /** The app whose rights are checked: the one the form was opened with, else the given default. */
    public String getCheckRightAppId(String defaultAppId) {
        String appId = getView().getFormShowParameter().getCheckRightAppId();
        return appId == null ? defaultAppId : appId;
    }
}
