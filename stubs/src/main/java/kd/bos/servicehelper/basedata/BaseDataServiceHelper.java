/* Stand-in for the platform: which organisations may use base data: the organisation that created it (or every organisation when none did). */
package kd.bos.servicehelper.basedata;

import java.util.Collections;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return getBaseDataFilter(entityName, Collections.singletonList(orgId), true);
    }

    public static QFilter getBaseDataFilter(String entityName, List<Long> orgIds, boolean includeShared) {
        QFilter f = new QFilter("createorg", "in", orgIds);
        return includeShared ? f.or(new QFilter("createorg", "is null", null)) : f;
    }
}
