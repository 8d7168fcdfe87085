/* Stand-in for the platform: the template's user plug-ins are loaded; plug-ins may add or remove some. */
package kd.hr.impt.common.plugin;

import java.util.List;

public class AfterLoadUserPluginEventArgs extends HRImportEventArgs {
    private final List<HRImportPlugin> userPlugin;

    public AfterLoadUserPluginEventArgs(List<HRImportPlugin> userPlugin) {
        this.userPlugin = userPlugin;
    }

    public List<HRImportPlugin> getUserPlugin() {
        return userPlugin;
    }
}
