/* Stand-in for the platform: list helpers. */
package kd.swc.hsbp.common.util;

import java.util.Collection;

public class SWCListUtils {
    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static String join(Collection<String> values, String separator) {
        return String.join(separator, values);
    }
}
