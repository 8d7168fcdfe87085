/* Stand-in for the platform: the server time. */
package kd.bos.servicehelper;

public class TimeServiceHelper {
    public static long getTimeStamp() {
        return System.currentTimeMillis();
    }
}
