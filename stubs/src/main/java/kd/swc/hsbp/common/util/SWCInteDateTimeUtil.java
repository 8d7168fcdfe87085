/* Stand-in for the platform: date formatting of the salary cloud. */
package kd.swc.hsbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SWCInteDateTimeUtil {
    public static String formateDate(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
