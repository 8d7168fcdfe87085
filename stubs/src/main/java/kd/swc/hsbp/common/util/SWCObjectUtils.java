/* Stand-in for the platform: emptiness of any value, handing on to commons-lang3. */
package kd.swc.hsbp.common.util;

import org.apache.commons.lang3.ObjectUtils;

public class SWCObjectUtils {
    public static boolean isEmpty(Object o) {
        return ObjectUtils.isEmpty(o);
    }
}
