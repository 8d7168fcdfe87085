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

    public static Date parseDate(String text) throws java.text.ParseException {
        return parseDate(text, text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
    }

    /** The day after (days added, negative: before). */
    public static Date addDay(Date date, long days) {
        return new Date(date.getTime() + days * 24L * 3600 * 1000);
    }

    /** The maximum business end date. */
    public static Date getMaxBsled() {
        return kd.sdk.hr.hbp.business.helper.timeline.TimelineServiceHelper.getSysMaxEffEndDate();
    }

    /** Whether a is on a later day than b. */
    public static boolean dayAfter(Date a, Date b) {
        return a != null && b != null && format(a).compareTo(format(b)) > 0;
    }

    /** Whether a is on an earlier day than b. */
    public static boolean dayBefore(Date a, Date b) {
        return a != null && b != null && format(a).compareTo(format(b)) < 0;
    }

    public static boolean dayEquals(Date a, Date b) {
        return a != null && b != null && format(a).equals(format(b));
    }

    /** Whether the date lies from start to end, both days included. */
    public static boolean isCover(Date date, Date start, Date end) {
        return date != null && !dayBefore(date, start) && !dayAfter(date, end);
    }

    /** The time between two moments, as hours, minutes and seconds (时/分/秒), the larger parts only when not zero. */
    public static String getConsumeTime(Date start, Date end) {
        long s = Math.max(0, (end.getTime() - start.getTime()) / 1000);
        return (s >= 3600 ? s / 3600 + "时" : "") + (s >= 60 ? s % 3600 / 60 + "分" : "") + s % 60 + "秒";
    }
}
