/* Stand-in for the platform: emptiness checks of the HR cloud. */
package kd.hr.hbp.common.util;

import kd.bos.dataentity.utils.ObjectUtils;

public class HRObjectUtils {
    public static boolean isEmpty(Object o) {
        return ObjectUtils.isEmpty(o);
    }
}
