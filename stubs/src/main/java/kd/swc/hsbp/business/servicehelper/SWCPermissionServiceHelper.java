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

    /**
     * Whether the user holds the permission item on the entity: true when no permission is stored
     * (perm_userperm), else when a stored row grants it.
     */
    public static boolean hasPerm(String appId, String entityName, String permItem) {
        java.util.List<kd.bos.dataentity.entity.DynamicObject> perms = kd.bos.standin.Store.load("perm_userperm");
        return perms.isEmpty() || perms.stream().anyMatch(p -> entityName.equals(p.getString("entity"))
            && permItem.equals(p.getString("permitem")));
    }

    /** The records of the entity the user may see: all when no data rule is stored (perm_datarule), else those listed. */
    public static kd.sdk.swc.common.perm.HasPermIdResult getHasPermIds(String appId, String entityName) {
        java.util.List<kd.bos.dataentity.entity.DynamicObject> rules = kd.bos.standin.Store.load("perm_datarule",
            new QFilter("entity", "=", entityName));
        java.util.Set<Long> ids = new java.util.HashSet<>();
        rules.forEach(r -> ids.add(r.getLong("dataid")));
        return new kd.sdk.swc.common.perm.HasPermIdResult(rules.isEmpty(), ids);
    }
}
