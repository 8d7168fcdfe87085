/* Stand-in for the platform: a plug-in entry of a form's configuration. */
package kd.bos.entity.plugin;


public class Plugin {
    private String className;

    public Plugin(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }
}
