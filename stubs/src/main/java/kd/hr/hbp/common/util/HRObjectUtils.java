/* Stand-in for the platform: object checks of the HR cloud. */
package kd.hr.hbp.common.util;

import java.util.Collection;
import java.util.Map;

public class HRObjectUtils {
    public static boolean isEmpty(Object o) {
        return o == null || o instanceof String && ((String) o).isEmpty() || o instanceof Collection && ((Collection<?>) o).isEmpty()
            || o instanceof Map && ((Map<?, ?>) o).isEmpty();
    }
}
