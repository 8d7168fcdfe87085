/* Stand-in for the platform: how rows go to the temporary store: grouped by the plug-ins (group) and synchronously. */
package kd.hr.impt.common.plugin;

public class CustomInstoreParam {
    private boolean group;
    private boolean sync;

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }
}
