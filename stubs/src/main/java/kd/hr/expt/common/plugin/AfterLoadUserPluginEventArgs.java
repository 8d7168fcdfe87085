/* Stand-in for the platform: the export plug-ins loaded for an export. */
package kd.hr.expt.common.plugin;

import java.util.List;

public class AfterLoadUserPluginEventArgs {
    private final List<HRExportPlugin> plugins;

    public AfterLoadUserPluginEventArgs(List<HRExportPlugin> plugins) {
        this.plugins = plugins;
    }

    public List<HRExportPlugin> getPlugins() {
        return plugins;
    }
}
