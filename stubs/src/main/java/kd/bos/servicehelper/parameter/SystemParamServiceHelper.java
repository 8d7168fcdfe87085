/* Stand-in for the platform: system parameters, read from the system properties of the run. */
package kd.bos.servicehelper.parameter;

public class SystemParamServiceHelper {
    public static boolean isShowStackTrace() {
        return Boolean.getBoolean("standin.showStackTrace");
    }
}
