/* Stand-in for the platform: dates formatted for the user's locale (the stand-in has one: yyyy-MM-dd). */
package kd.bos.i18n.mservice;

import java.text.SimpleDateFormat;
import java.util.Date;

public class I18nServiceHelper {
    public static String dateFormat(Date date) {
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
