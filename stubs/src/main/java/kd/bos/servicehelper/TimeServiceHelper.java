/* Stand-in for the platform: the server time. */
package kd.bos.servicehelper;

public class TimeServiceHelper {
    public static long getTimeStamp() {
        return System.currentTimeMillis();
    }

    public static java.util.Date now() {
        return new java.util.Date();
    }
}
