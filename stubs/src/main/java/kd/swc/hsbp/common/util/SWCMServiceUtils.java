/* Stand-in for the platform: calls to other clouds' micro-services. The stand-in serves
 * hbss.IHBSSService.getEmpgroupByAppNumber: the employee groups stored (hbss_empgroup) whose "apps" holds the app. */
package kd.swc.hsbp.common.util;

import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class SWCMServiceUtils {
    public static Object invokeHRMPService(String cloud, String service, String method, Object[] args) {
        if ("getEmpgroupByAppNumber".equals(method)) {
            return Store.load("hbss_empgroup", new QFilter("apps", "like", "%" + args[0] + "%")).stream()
                .map(o -> o.getLong("id")).collect(Collectors.toList());
        }
        throw new UnsupportedOperationException(cloud + "." + service + "." + method);
    }
}
