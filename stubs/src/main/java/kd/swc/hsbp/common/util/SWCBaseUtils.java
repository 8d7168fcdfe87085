/* Stand-in for the platform: emptiness checks. */
package kd.swc.hsbp.common.util;

import java.util.Map;

public class SWCBaseUtils {
    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isEmpty(Object o) {
        return org.apache.commons.lang3.ObjectUtils.isEmpty(o);
    }

    public static String join(java.util.Collection<?> values, String separator) {
        return org.apache.commons.lang3.StringUtils.join(values, separator);
    }
}
