/* Stand-in for the platform: emptiness checks of the salary cloud. */
package kd.swc.hsbp.common.util;

import kd.bos.dataentity.utils.ObjectUtils;

public class SWCObjectUtils {
    public static boolean isEmpty(Object o) {
        return ObjectUtils.isEmpty(o);
    }
}
