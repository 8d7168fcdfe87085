/* Stand-in for the platform: date comparisons. */
package kd.swc.hsbp.common.util;

import java.util.Date;

public class SWCDateUtils {
    /** Whether the first date lies before the second; false when either is missing. */
    public static boolean before(Date date, Date other) {
        return date != null && other != null && date.before(other);
    }
}
