/* Stand-in for the platform: permissions. With no stored rule, base data is usable by the organisation that
 * created it, and base data without a creating organisation by every organisation.
 * Function permissions come from stored perm_userperm records {user, entity, permitem, allorg, orgs: [ids]}:
 * with none stored everything is allowed in every organisation; otherwise a user holds an item only where a
 * record grants it. Data rules come from perm_datarule records {entity, prop, field, cp, value}. */
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.standin.Meta;
import kd.bos.standin.Store;
import kd.hr.hbp.common.model.AuthorizedOrgResult;

public class SWCPermissionServiceHelper {
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        if (orgId == null || orgId == 0L) {
            return null;
        }
        return new QFilter("createorg", "=", orgId).or(new QFilter("createorg", "is null", null));
    }

    public static QFilter getBaseDataFilter(String entityName, List<Long> orgIds, boolean includeShared) {
        QFilter f = new QFilter("createorg", "in", orgIds);
        return includeShared ? f.or(new QFilter("createorg", "is null", null)) : f;
    }

    public static boolean hasPerm(long userId, String appId, String entityName, String permItemId) {
        return grants(userId, entityName, permItemId) != null;
    }

    /** Throws when no entity of that number exists. */
    public static boolean hasPerm(String appId, String entityName, String permItemId) {
        if (Meta.raw(entityName).isEmpty()) {
            throw new KDException(new ErrorCode("entity.notexists", "entity " + entityName + " does not exist"));
        }
        return hasPerm(RequestContext.get().getCurrUserId(), appId, entityName, permItemId);
    }

    /** The app an entity belongs to (its metadata's "app"). */
    public static String getOriginalAppIdByEntity(String entityName) {
        return Meta.raw(entityName).getString("app");
    }

    public static QFilter getDataRuleForBdProp(String appId, String entityName, String propKey) {
        QFilter rule = null;
        for (DynamicObject r : Store.load("perm_datarule", new QFilter("entity", "=", entityName), new QFilter("prop", "=", propKey))) {
            QFilter f = new QFilter(r.getString("field"), r.getString("cp"), r.get("value"));
            rule = rule == null ? f : rule.and(f);
        }
        return rule;
    }

    /** The permitted admin organisations; null for all. */
    public static Set<Long> getAdminOrgSetByPermItem(String appId, String entityName, String permItemId, String propKey) {
        HasPermOrgResult r = getPermOrgs(appId, entityName, permItemId);
        return r.hasAllOrgPerm() ? null : new LinkedHashSet<>(r.getHasPermOrgs());
    }

    public static AuthorizedOrgResult getAuthorizedAdminOrgs(String appId, String entityName, String permItemId, String propKey) {
        HasPermOrgResult r = getPermOrgs(appId, entityName, permItemId);
        return new AuthorizedOrgResult(r.hasAllOrgPerm(), r.getHasPermOrgs());
    }

    public static HasPermOrgResult getPermOrgs(String appId, String entityName, String permItemId) {
        List<DynamicObject> grants = grants(RequestContext.get().getCurrUserId(), entityName, permItemId);
        List<Long> orgs = new ArrayList<>();
        boolean all = grants != null && (grants.isEmpty() || grants.stream().anyMatch(g -> g.getBoolean("allorg")));
        for (DynamicObject g : grants == null ? new ArrayList<DynamicObject>() : grants) {
            Object o = g.get("orgs");
            if (o instanceof Collection) {
                ((Collection<?>) o).forEach(id -> orgs.add(DynamicObject.toLong(id)));
            }
        }
        return new HasPermOrgResult(all, orgs);
    }

    /** The records granting the item: empty when nothing is stored (all allowed), null when none grants it. */
    private static List<DynamicObject> grants(long userId, String entityName, String permItemId) {
        if (Store.load("perm_userperm").isEmpty()) {
            return new ArrayList<>();
        }
        List<DynamicObject> list = Store.load("perm_userperm", new QFilter("user", "=", userId),
            new QFilter("entity", "=", entityName), new QFilter("permitem", "=", permItemId));
        return list.isEmpty() ? null : list;
    }
}
