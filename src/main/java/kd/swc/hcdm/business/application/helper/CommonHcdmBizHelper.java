package kd.swc.hcdm.business.application.helper;

import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * 定调薪公共业务方法
 */
public final class CommonHcdmBizHelper {

    private CommonHcdmBizHelper() {
    }

    /** Narrows the filter to the base data the organisation may use. */
    public static void addOrgPermFilter(QFilter filter, String entityName, long orgId) {
        QFilter perm = SWCPermissionServiceHelper.getBaseDataFilter(entityName, orgId);
        if (perm != null) {
            filter.and(perm);
        }
    }

    /** Base data of the country, or base data for every country (area type 1). */
    public static QFilter addCountryFilter(String entityName, long countryId) {
        return new QFilter("country.id", "=", countryId).and(new QFilter("areatype", "=", "2"))
            .or(new QFilter("areatype", "=", "1"));
    }
}
