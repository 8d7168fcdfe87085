/* Stand-in for the platform: the time-line service; the system's latest effective end date is 2999-12-31. */
package kd.sdk.hr.hbp.business.helper.timeline;

import java.util.Date;
import java.util.GregorianCalendar;

public class TimelineServiceHelper {
    public static Date getSysMaxEffEndDate() {
        return new GregorianCalendar(2999, 11, 31).getTime();
    }
}
