/* Stand-in for the platform: the base of the salary cloud's list plug-ins. */
package kd.swc.hsbp.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;

public class SWCDataBaseList extends AbstractListPlugin {

    /** The app permissions are checked in: the app the list was opened from, else the given one. */
    public String getCheckRightAppId(String defaultAppId) {
        String appId = getView().getFormShowParameter().getAppId();
        return appId == null || appId.isEmpty() ? defaultAppId : appId;
    }
}
