/* Stand-in for the platform: system parameters, read from the store: app parameters from bos_appparam
 * records {app, org, key, value}, custom parameters from bos_customparam records {key, value}. */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.CustomParam;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class SystemParamServiceHelper {
    public static Object loadAppParameterFromCache(AppParam param, String key) {
        for (DynamicObject p : Store.load("bos_appparam", new QFilter("app", "=", param.getAppId()), new QFilter("key", "=", key))) {
            if (p.get("org") == null || p.getLong("org") == param.getOrgId()) {
                return p.get("value");
            }
        }
        return null;
    }

    public static Map<String, String> loadCustomParameterFromCache(CustomParam param) {
        Map<String, String> values = new HashMap<>();
        for (DynamicObject p : Store.load("bos_customparam", new QFilter("key", "in", param.getSearchKeySet()))) {
            values.put(p.getString("key"), p.getString("value"));
        }
        return values;
    }
}
