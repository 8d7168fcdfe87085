/* Stand-in for the platform: permissions. With no stored rule, base data is usable by the organisation that
 * created it, and base data without a creating organisation by every organisation. */
package kd.swc.hsbp.business.servicehelper;

import java.util.List;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.standin.Store;
import kd.bos.orm.query.QFilter;

public class SWCPermissionServiceHelper {
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        if (orgId == null || orgId == 0L) {
            return null;
        }
        return new QFilter("createorg", "=", orgId).or(new QFilter("createorg", "is null", null));
    }

    /** The organisations the user may work in for an entity ("perm_org": user, entity, org); all when none is stored. */
    public static HasPermOrgResult getPermOrgs(String appId, String entityName, String permItemId) {
        List<Long> orgs = Store.load("perm_org", new QFilter("user", "=", RequestContext.get().getCurrUserId()),
            new QFilter("entity", "=", entityName)).stream().map(o -> o.getLong("org")).collect(Collectors.toList());
        return new HasPermOrgResult(orgs.isEmpty(), orgs);
    }

    /** The employee groups an app may use ("perm_empgroup": app, empgroup); every group when none is stored. */
    public static List<Long> getEmpgroupByAppNumber(String appNumber) {
        List<DynamicObject> rows = Store.load("perm_empgroup", new QFilter("app", "=", appNumber));
        return rows.isEmpty() ? Store.load("hsbs_empgroup").stream().map(o -> o.getLong("id")).collect(Collectors.toList())
            : rows.stream().map(o -> o.getLong("empgroup")).collect(Collectors.toList());
    }

    /** The data rule on a basedata property of an entity ("perm_datarule": entity, prop, property, cp, value); null when none. */
    public static QFilter getDataRuleForBdProp(Long userId, String appId, String entityName, String prop, String permItemId) {
        List<DynamicObject> rules = Store.load("perm_datarule", new QFilter("entity", "=", entityName), new QFilter("prop", "=", prop));
        return rules.isEmpty() ? null
            : new QFilter(rules.get(0).getString("property"), rules.get(0).getString("cp"), rules.get(0).get("value"));
    }

    /** Whether the current user is a super user ("bos_user" issuper). */
    public static boolean isSuperUser() {
        DynamicObject user = Store.ref("bos_user", RequestContext.get().getCurrUserId());
        return user != null && user.getBoolean("issuper");
    }

    /** Whether a user holds a permission item on an entity ("perm_item": user, entity, permitem); all when none is stored. */
    public static boolean hasPermByPermItemNum(Long userId, String appId, String entityName, String permItem) {
        return Store.load("perm_item").isEmpty() || !Store.load("perm_item", new QFilter("user", "=", userId),
            new QFilter("entity", "=", entityName), new QFilter("permitem", "=", permItem)).isEmpty();
    }
}
