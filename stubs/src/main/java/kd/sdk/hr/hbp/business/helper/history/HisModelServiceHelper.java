/* Stand-in for the platform: history-model services; the maximum effective end date is the time line's. */
package kd.sdk.hr.hbp.business.helper.history;

import java.util.Date;

import kd.sdk.hr.hbp.business.helper.timeline.TimelineServiceHelper;

public class HisModelServiceHelper {
    public static Date getSysMaxEffEndDate() {
        return TimelineServiceHelper.getSysMaxEffEndDate();
    }
}
