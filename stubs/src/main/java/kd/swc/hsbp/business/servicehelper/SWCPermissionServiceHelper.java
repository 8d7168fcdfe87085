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
}
