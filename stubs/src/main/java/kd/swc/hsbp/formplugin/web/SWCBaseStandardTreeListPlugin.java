/* Stand-in for the platform: the base of the salary cloud's tree list plug-ins. */
package kd.swc.hsbp.formplugin.web;

import kd.bos.list.plugin.StandardTreeListPlugin;

public class SWCBaseStandardTreeListPlugin extends StandardTreeListPlugin {

    /** The application whose rights are checked: the form's, else the given one. */
    public String getCheckRightAppId(String defaultAppId) {
        String appId = getView().getFormShowParameter().getCheckRightAppId();
        return appId == null ? defaultAppId : appId;
    }
}
