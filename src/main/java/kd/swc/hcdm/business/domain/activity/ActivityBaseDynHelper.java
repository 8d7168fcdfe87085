/*
 * Looks up the ids of hcdm_activitybase records whose handler is the current request's user, in a
 * single query that loads only the id field.
 */
package kd.swc.hcdm.business.domain.activity;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 协作活动：当前用户处理的活动
 */
public final class ActivityBaseDynHelper {

    private ActivityBaseDynHelper() {
    }

    /**
     * 当前用户作为处理人的协作活动id
     */
    public static List<Long> queryIdByCurrUser() {
        QFilter filter = new QFilter("handler", "=", RequestContext.get().getCurrUserId());
        // Ids come back in the order the query returns rows, and the list is empty when no record
        // matches.
        return Arrays.stream(new SWCDataServiceHelper("hcdm_activitybase").query("id", filter.toArray()))
            .map(o -> o.getLong("id")).collect(Collectors.toList());
    }
}
