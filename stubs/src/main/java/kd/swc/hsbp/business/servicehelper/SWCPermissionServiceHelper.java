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
     * Rights kept in the store as perm_userperm records (entitynum, permitem, user): an item with no record is
     * allowed to everybody, else only to the users it lists.
     */
    public static boolean hasPerm(String appId, String entityNum, String permItemId) {
        return hasPermByPermItemNum(kd.bos.context.RequestContext.get().getCurrUserId(), appId, entityNum, permItemId);
    }

    public static boolean hasPermByPermItemNum(long userId, String appId, String entityNum, String permItem) {
        java.util.List<kd.bos.dataentity.entity.DynamicObject> perms = kd.bos.standin.Store.load("perm_userperm",
            new QFilter("entitynum", "=", entityNum), new QFilter("permitem", "=", permItem));
        return perms.isEmpty() || perms.stream().anyMatch(p -> p.getLong("user") == userId);
    }
}
