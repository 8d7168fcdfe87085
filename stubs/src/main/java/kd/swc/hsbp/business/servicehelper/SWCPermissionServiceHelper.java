/* Stand-in for the platform: permissions. With no stored rule, base data is usable by the organisation that
 * created it, and base data without a creating organisation by every organisation. */
package kd.swc.hsbp.business.servicehelper;

import kd.bos.orm.query.QFilter;

public class SWCPermissionServiceHelper {
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        if (orgId == null || orgId == 0L) {
            return null;
        }
        return new QFilter("createorg", "=", orgId).or(new QFilter("createorg", "is null", null));
    }

    /** The organisations whose data the user may handle (stored perm_dataorg rows), or null when nothing limits them. */
    public static java.util.Set<Long> getPermOrgIds(String appId, String entityName, String permItemId) {
        java.util.List<kd.bos.dataentity.entity.DynamicObject> rows = kd.bos.standin.Store.load("perm_dataorg");
        if (rows.isEmpty()) {
            return null;
        }
        java.util.Set<Long> ids = new java.util.HashSet<>();
        rows.forEach(r -> ids.add(r.getLong("org")));
        return ids;
    }
}
