/* Stand-in for the platform: date formatting. */
package kd.swc.hsbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SWCDateTimeUtils {
    public static String format(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    public static String formatDate(Date date) {
        return format(date);
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new java.text.SimpleDateFormat(pattern).format(date);
    }

    public static Date parseDate(String text, String pattern) throws java.text.ParseException {
        return new SimpleDateFormat(pattern).parse(text);
    }

    /** The end date of data that never lapses: 2999-12-31. */
    public static Date getMaxBsled() {
        return new java.util.GregorianCalendar(2999, java.util.Calendar.DECEMBER, 31).getTime();
    }
}
