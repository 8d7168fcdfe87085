/* Stand-in for the platform: permissions. With no stored rule, base data is usable by the organisation that
 * created it, and base data without a creating organisation by every organisation. Rights come from stored
 * data, everything allowed when none is stored: "perm_deny" {user, entity, permitem} takes a right away,
 * "perm_org" {user, entity, permitem, org} limits it to those organisations, "perm_adminorg" {user, entity,
 * permitem, adminorg} to those administrative organisations, "perm_country" {user, entity, permitem, country} to
 * those countries; "perm_datarule" {user, entity, prop, field, cp, value} is the data rule on a basedata property. */
package kd.swc.hsbp.business.servicehelper;

import kd.bos.orm.query.QFilter;

public class SWCPermissionServiceHelper {
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        if (orgId == null || orgId == 0L) {
            return null;
        }
        return new QFilter("createorg", "=", orgId).or(new QFilter("createorg", "is null", null));
    }

    private static QFilter[] rule(long userId, String entity, String permItem) {
        return new QFilter[] {new QFilter("user", "=", userId), new QFilter("entity", "=", entity), new QFilter("permitem", "=", permItem)};
    }

    private static long user() {
        return kd.bos.context.RequestContext.get().getCurrUserId();
    }

    /** Throws when no entity of that number exists (no metadata). */
    public static boolean hasPerm(String appId, String entity, String permItem) {
        if (kd.bos.standin.Meta.raw(entity).isEmpty()) {
            throw new kd.bos.exception.KDException(new kd.bos.exception.ErrorCode("entity.notexists", "entity " + entity + " does not exist"));
        }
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

    /** The data rule on a basedata property, on the fields of the property's own entity: its values limited to the
     * permitted administrative organisations (by their adminorg, or by id when they are such organisations). */
    public static QFilter getDataRuleForBdProp(long userId, String appId, String entity, String prop, String permItem) {
        java.util.Set<Long> ids = getAdminOrgSetByPermItem(userId, appId, entity, permItem, prop);
        kd.bos.dataentity.metadata.dynamicobject.DynamicProperty p = kd.bos.standin.Meta.type(entity).getProperty(prop);
        boolean byAdminOrg = p != null && p.getBaseEntityId() != null && kd.bos.standin.Meta.type(p.getBaseEntityId()).getProperty("adminorg") != null;
        return ids == null ? null : new QFilter(byAdminOrg ? "adminorg" : "id", "in", ids);
    }

    /** True (and an error shown) when the user may not cancel data of the view's entity. */
    public static boolean checkCancelDataAndFunctionRight(kd.bos.form.IFormView view, boolean showMessage) {
        boolean fail = !hasPerm(null, view.getEntityId(), "cancel");
        if (fail && showMessage) {
            view.showErrorNotification("没有取消的权限。");
        }
        return fail;
    }

    /**
     * The payroll organisations the user may use for an entity, from the stored rules
     * (swc_permorg: entity, org); null, meaning all, when no rule is stored for the entity.
     */
    public static java.util.Set<Long> getPayrollCdmSetByPermItem(String appId, String entityNumber, String permItemId) {
        java.util.List<kd.bos.dataentity.entity.DynamicObject> rules = kd.bos.standin.Store.load("swc_permorg", new QFilter("entity", "=", entityNumber));
        if (rules.isEmpty()) {
            return null;
        }
        java.util.Set<Long> orgs = new java.util.HashSet<>();
        rules.forEach(r -> orgs.add(r.getLong("org")));
        return orgs;
    }

    /** The employee groups an app may use ("perm_empgroup": app, empgroup); every group when none is stored. */
    public static java.util.List<Long> getEmpgroupByAppNumber(String appNumber) {
        java.util.List<kd.bos.dataentity.entity.DynamicObject> rows = kd.bos.standin.Store.load("perm_empgroup", new QFilter("app", "=", appNumber));
        java.util.List<Long> ids = new java.util.ArrayList<>();
        (rows.isEmpty() ? kd.bos.standin.Store.load("hsbs_empgroup") : rows).forEach(r -> ids.add(r.getLong(rows.isEmpty() ? "id" : "empgroup")));
        return ids;
    }

    /** Whether the current user is a super user ("bos_user" issuper). */
    public static boolean isSuperUser() {
        kd.bos.dataentity.entity.DynamicObject u = kd.bos.standin.Store.ref("bos_user", user());
        return u != null && u.getBoolean("issuper");
    }

    public static boolean hasPermByPermItemNum(Long userId, String appId, String entity, String permItem) {
        return kd.bos.standin.Store.load("perm_deny", rule(userId, entity, permItem)).isEmpty();
    }

    public static QFilter getBaseDataFilter(String entityName, java.util.List<Long> orgIds, boolean includeShared) {
        return kd.bos.servicehelper.basedata.BaseDataServiceHelper.getBaseDataFilter(entityName, orgIds, includeShared);
    }

    public static kd.bos.permission.api.HasPermOrgResult getPermOrgs(String appId, String entity) {
        java.util.List<Long> orgs = new java.util.ArrayList<>();
        kd.bos.standin.Store.load("perm_org", new QFilter("user", "=", user()), new QFilter("entity", "=", entity))
            .forEach(r -> orgs.add(r.getLong("org")));
        return new kd.bos.permission.api.HasPermOrgResult(orgs.isEmpty(), orgs);
    }

    /** The countries the user may see, or null when not limited. */
    public static java.util.Set<Long> getCountrySetByPermItem(String appId, String entity, String permItem) {
        java.util.Set<Long> ids = new java.util.LinkedHashSet<>();
        kd.bos.standin.Store.load("perm_country", rule(user(), entity, permItem)).forEach(r -> ids.add(r.getLong("country")));
        return ids.isEmpty() ? null : ids;
    }

    /** The data rule on a basedata property of an entity, or null when none is stored. */
    public static QFilter getDataRuleForBdProp(String appId, String entity, String prop) {
        QFilter rule = null;
        for (kd.bos.dataentity.entity.DynamicObject r : kd.bos.standin.Store.load("perm_datarule",
            new QFilter("user", "=", user()), new QFilter("entity", "=", entity), new QFilter("prop", "=", prop))) {
            QFilter f = new QFilter(r.getString("field"), r.getString("cp"), r.get("value"));
            rule = rule == null ? f : rule.and(f);
        }
        return rule;
    }

    public static boolean hasPerm(long userId, String appId, String entity, String permItem) {
        return hasPermByPermItemNum(userId, appId, entity, permItem);
    }

    /** The app an entity belongs to (its metadata's "app"). */
    public static String getOriginalAppIdByEntity(String entity) {
        return kd.bos.standin.Meta.raw(entity).getString("app");
    }

    /** The permitted administrative organisations (all when not limited). */
    public static kd.hr.hbp.common.model.AuthorizedOrgResult getAuthorizedAdminOrgs(String appId, String entity, String permItem, String prop) {
        java.util.Set<Long> ids = getAdminOrgSetByPermItem(appId, entity, permItem, prop);
        return new kd.hr.hbp.common.model.AuthorizedOrgResult(ids == null, ids == null ? new java.util.ArrayList<>() : new java.util.ArrayList<>(ids));
    }

    /** The records of the entity the user may see: all when no data rule is stored ("perm_datarule": entity, dataid), else those listed. */
    public static kd.sdk.swc.common.perm.HasPermIdResult getHasPermIds(String appId, String entityName) {
        java.util.List<kd.bos.dataentity.entity.DynamicObject> rules = kd.bos.standin.Store.load("perm_datarule",
            new QFilter("entity", "=", entityName));
        java.util.Set<Long> ids = new java.util.HashSet<>();
        rules.forEach(r -> ids.add(r.getLong("dataid")));
        return new kd.sdk.swc.common.perm.HasPermIdResult(rules.isEmpty(), ids);
    }

    /** Throws when the user may not see the view's entity: a "perm_deny" rule with permitem "view". */
    public static void checkCancelDataAndFunctionRightWithException(kd.bos.form.IFormView view, boolean checkData) {
        if (view != null && !kd.bos.standin.Store.load("perm_deny", rule(user(), view.getEntityId(), "view")).isEmpty()) {
            throw new kd.bos.exception.KDBizException("无“" + view.getEntityId() + "”的查看权限。");
        }
    }

    /** The application whose rights are checked: the form's, else the given one. */
    public static String getCheckRightAppId(kd.bos.form.IFormView view, String defaultAppId) {
        String appId = view.getFormShowParameter().getCheckRightAppId();
        return appId == null ? defaultAppId : appId;
    }
}
