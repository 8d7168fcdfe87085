/* Stand-in for the platform: permissions. With no stored rule, base data is usable by the organisation that
 * created it, and base data without a creating organisation by every organisation. Rules are stored records (of the
 * current user, or of every user when they name none): perm_org {entity, org} limits the organisations of an entity,
 * perm_country {entity, country} its countries, perm_datarule {entity, prop, field, cp, value} gives the data rule of
 * a basedata property, perm_item {entity, item, allow} grants or refuses an operation right; none stored: all allowed. */
 * created it, and base data without a creating organisation by every organisation. Rights come from stored
 * data, everything allowed when none is stored: "perm_deny" {user, entity, permitem} takes a right away,
 * "perm_org" {user, entity, permitem, org} limits it to those organisations, "perm_adminorg" {user, entity,
 * permitem, adminorg} to those administrative organisations. */
package kd.swc.hsbp.business.servicehelper;

import kd.bos.orm.query.QFilter;

public class SWCPermissionServiceHelper {
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        if (orgId == null || orgId == 0L) {
            return null;
        }
        return new QFilter("createorg", "=", orgId).or(new QFilter("createorg", "is null", null));
    }

    private static java.util.List<kd.bos.dataentity.entity.DynamicObject> rules(String kind, QFilter... filters) {
        QFilter user = new QFilter("user", "=", kd.bos.context.RequestContext.get().getUserId()).or(new QFilter("user", "is null", null));
        QFilter[] all = java.util.Arrays.copyOf(filters, filters.length + 1);
        all[filters.length] = user;
        return kd.bos.standin.Store.load(kind, all);
    }

    public static QFilter getBaseDataFilter(String entityName, java.util.List<Long> orgIds, boolean includeShared) {
        return kd.bos.servicehelper.basedata.BaseDataServiceHelper.getBaseDataFilter(entityName, orgIds, includeShared);
    }

    public static kd.bos.permission.api.HasPermOrgResult getPermOrgs(String appId, String entityName) {
        java.util.List<Long> orgs = new java.util.ArrayList<>();
        rules("perm_org", new QFilter("entity", "=", entityName)).forEach(r -> orgs.add(r.getLong("org")));
        return new kd.bos.permission.api.HasPermOrgResult(orgs.isEmpty(), orgs);
    }

    public static kd.bos.permission.api.HasPermOrgResult getPermOrgs(String appId, String entityName, String permItem) {
        return getPermOrgs(appId, entityName);
    }

    /** The countries the user may see, or null for all. */
    public static java.util.Set<Long> getCountrySetByPermItem(String appId, String entityName, String permItem) {
        java.util.Set<Long> countries = new java.util.LinkedHashSet<>();
        rules("perm_country", new QFilter("entity", "=", entityName)).forEach(r -> countries.add(r.getLong("country")));
        return countries.isEmpty() ? null : countries;
    }

    /** The data rule on a basedata property of an entity, or null when none. */
    public static QFilter getDataRuleForBdProp(String appId, String entityName, String prop) {
        QFilter rule = null;
        for (kd.bos.dataentity.entity.DynamicObject r : rules("perm_datarule", new QFilter("entity", "=", entityName), new QFilter("prop", "=", prop))) {
            QFilter f = new QFilter(r.getString("field"), r.getString("cp"), r.get("value"));
            rule = rule == null ? f : rule.and(f);
        }
        return rule;
    }

    public static boolean hasPerm(String appId, String entityName, String permItem) {
        return rules("perm_item", new QFilter("entity", "=", entityName), new QFilter("item", "=", permItem)).stream()
            .allMatch(r -> r.getBoolean("allow"));
    private static QFilter[] rule(long userId, String entity, String permItem) {
        return new QFilter[] {new QFilter("user", "=", userId), new QFilter("entity", "=", entity), new QFilter("permitem", "=", permItem)};
    }

    private static long user() {
        return kd.bos.context.RequestContext.get().getCurrUserId();
    }

    public static boolean hasPerm(String appId, String entity, String permItem) {
        return kd.bos.standin.Store.load("perm_deny", rule(user(), entity, permItem)).isEmpty();
    }

    public static kd.bos.permission.api.HasPermOrgResult getPermOrgs(String appId, String entity, String permItem) {
        java.util.List<Long> orgs = new java.util.ArrayList<>();
        kd.bos.standin.Store.load("perm_org", rule(user(), entity, permItem)).forEach(r -> orgs.add(r.getLong("org")));
        return new kd.bos.permission.api.HasPermOrgResult(orgs.isEmpty(), orgs);
    }

    /** The administrative organisations the user may see, or null when not limited. */
    public static java.util.Set<Long> getAdminOrgSetByPermItem(Long userId, String appId, String entity, String permItem, String prop) {
        java.util.List<kd.bos.dataentity.entity.DynamicObject> rows = kd.bos.standin.Store.load("perm_adminorg", rule(userId, entity, permItem));
        if (rows.isEmpty()) {
            return null;
        }
        java.util.Set<Long> ids = new java.util.HashSet<>();
        rows.forEach(r -> ids.add(r.getLong("adminorg")));
        return ids;
    }

    public static java.util.Set<Long> getAdminOrgSetByPermItem(String appId, String entity, String permItem, String prop) {
        return getAdminOrgSetByPermItem(user(), appId, entity, permItem, prop);
    }

    /** The data rule on a basedata property: its values limited to the permitted administrative organisations. */
    public static QFilter getDataRuleForBdProp(long userId, String appId, String entity, String prop, String permItem) {
        java.util.Set<Long> ids = getAdminOrgSetByPermItem(userId, appId, entity, permItem, prop);
        return ids == null ? null : new QFilter("id", "in", ids);
    }

    /** True (and an error shown) when the user may not cancel data of the view's entity. */
    public static boolean checkCancelDataAndFunctionRight(kd.bos.form.IFormView view, boolean showMessage) {
        boolean fail = !hasPerm(null, view.getEntityId(), "cancel");
        if (fail && showMessage) {
            view.showErrorNotification("没有取消的权限。");
        }
        return fail;
    }
}
