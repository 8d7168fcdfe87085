/* Stand-in for the platform: calls to the micro-services of other HR apps, answered here from the store:
 * hbss IHBSSService.getEmpgroupByAppNumber (the employee groups an app may use) and hrcs
 * IHRCSService.queryPromptIdAndContent (the prompt texts, by tab id, configured for a control of an entity in
 * "hrcs_prompt": entity, control, content). */
package kd.swc.hsbp.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

public class SWCMServiceUtils {
    public static Object invokeHRMPService(String app, String service, String method, Object[] args) {
        switch (app + "." + service + "." + method) {
            case "hbss.IHBSSService.getEmpgroupByAppNumber":
                return SWCPermissionServiceHelper.getEmpgroupByAppNumber((String) args[0]);
            case "hrcs.IHRCSService.queryPromptIdAndContent":
                Map<Long, String> prompts = new LinkedHashMap<>();
                for (DynamicObject p : Store.load("hrcs_prompt", new QFilter("entity", "=", args[0]), new QFilter("control", "=", args[1]))) {
                    prompts.put(p.getLong("id"), p.getString("content"));
                }
                return prompts;
            default:
                throw new UnsupportedOperationException(app + "." + service + "." + method);
        }
    }
}
