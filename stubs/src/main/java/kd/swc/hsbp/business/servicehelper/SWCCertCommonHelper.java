/*
 * Stand-in for the platform's licence (certificate) service. It always refuses: every person asked
 * for fails, with a message that forbids saving, and no licence is ever allocated.
 */
package kd.swc.hsbp.business.servicehelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import kd.bos.form.IFormView;

public class SWCCertCommonHelper {
    public static final String REFUSED = "许可证校验未通过：当前没有可用的许可，请联系管理员。";

    public static Map<String, Object> verifyCert(String appId, String entityNumber, Collection<Long> personIds) {
        Map<String, Object> result = new HashMap<>();
        result.put("failList", new LinkedHashSet<>(personIds));
        result.put("message", REFUSED);
        Map<Object, Object> msg = new HashMap<>();
        msg.put("showMessageType", "1");
        result.put("msg", msg);
        return result;
    }

    public static Map<String, Object> updateCert(String appId, String entityNumber, Collection<Long> personIds) {
        UPDATE_REQUESTS.add(new java.util.ArrayList<>(personIds));
        return verifyCert(appId, entityNumber, personIds);
    }

    public static void showWarningOrErrorTip(String appId, String entityNumber, IFormView view) {
        view.showErrorNotification(REFUSED);
    }

    /** The person ids each licence update asked for, in order (each refused). */
    public static final java.util.List<java.util.List<Long>> UPDATE_REQUESTS = new java.util.ArrayList<>();
}
