/* Stand-in for the platform: object helpers, handing on to commons-lang3. */
package kd.swc.hsbp.common.util;


import org.apache.commons.lang3.ObjectUtils;

public final class SWCObjectUtils {
    private SWCObjectUtils() {
    }

    public static boolean isEmpty(Object o) {
        return ObjectUtils.isEmpty(o);
    }
}
