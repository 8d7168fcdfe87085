/* Stand-in for the platform: system parameters, read from the system properties of the run. */
package kd.bos.servicehelper.parameter;

public class SystemParamServiceHelper {
    public static boolean isShowStackTrace() {
        return Boolean.getBoolean("standin.showStackTrace");
    }

    /** An app parameter from bos_appparam records {app, org, key, value}; null when none is stored. */
    public static Object loadAppParameterFromCache(kd.bos.entity.param.AppParam param, String key) {
        for (kd.bos.dataentity.entity.DynamicObject p : kd.bos.standin.Store.load("bos_appparam",
            new kd.bos.orm.query.QFilter("app", "=", param.getAppId()), new kd.bos.orm.query.QFilter("key", "=", key))) {
            if (p.get("org") == null || p.getLong("org") == param.getOrgId()) {
                return p.get("value");
            }
        }
        return null;
    }

    /** Custom system parameters from bos_customparam records {key, value}. */
    public static java.util.Map<String, String> loadCustomParameterFromCache(kd.bos.entity.param.CustomParam param) {
        java.util.Map<String, String> values = new java.util.HashMap<>();
        kd.bos.standin.Store.load("bos_customparam", new kd.bos.orm.query.QFilter("key", "in", param.getSearchKeySet()))
            .forEach(p -> values.put(p.getString("key"), p.getString("value")));
        return values;
    }
}
