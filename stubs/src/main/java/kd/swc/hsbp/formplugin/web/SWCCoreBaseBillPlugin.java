/* Stand-in for the platform: the base of the salary cloud's bill plug-ins. */
package kd.swc.hsbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

public class SWCCoreBaseBillPlugin extends AbstractFormPlugin {
    /** The app whose rights are checked: the one the bill was opened with, else the given default. */
    public String getCheckRightAppId(String defaultAppId) {
        String appId = getView().getFormShowParameter().getCheckRightAppId();
        return appId == null || appId.isEmpty() ? defaultAppId : appId;
    }
}
