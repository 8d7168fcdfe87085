/* Stand-in for the platform: HR date utilities; the system's maximum date is 2999-12-31. */
package kd.hr.hbp.common.util;

import java.util.Date;

import kd.sdk.hr.hbp.business.helper.timeline.TimelineServiceHelper;

public class HRDateTimeUtils {
    public static Date getSysMaxDate() {
        return TimelineServiceHelper.getSysMaxEffEndDate();
    }
}
