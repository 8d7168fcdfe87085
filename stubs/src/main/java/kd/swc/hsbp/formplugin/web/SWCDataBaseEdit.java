/* Stand-in for the platform: the base of the salary cloud's edit plug-ins. */
package kd.swc.hsbp.formplugin.web;

import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class SWCDataBaseEdit extends HRDataBaseEdit {

    /** The app permissions are checked in: the app the form was opened from, else the given one. */
    public String getCheckRightAppId(String defaultAppId) {
        String appId = getView().getFormShowParameter().getAppId();
        return appId == null || appId.isEmpty() ? defaultAppId : appId;
    }
}
