/* Stand-in for the platform: time-line services; the system's maximum effective end date is 2999-12-31. */
package kd.sdk.hr.hbp.business.helper.timeline;

import java.util.Date;

import kd.bos.standin.Store;

public class TimelineServiceHelper {
    public static Date getSysMaxEffEndDate() {
        return Store.toDate("2999-12-31");
    }
}
