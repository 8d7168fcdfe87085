/* Stand-in for the platform: emptiness of any value (null, empty text, collection, map or array). */
package kd.bos.dataentity.utils;

import java.util.Collection;
import java.util.Map;


public class ObjectUtils {
    public static boolean isEmpty(Object o) {
        if (o == null) {
            return true;
        }
        if (o instanceof CharSequence) {
            return ((CharSequence) o).length() == 0;
        }
        if (o instanceof Collection) {
            return ((Collection<?>) o).isEmpty();
        }
        if (o instanceof Map) {
            return ((Map<?, ?>) o).isEmpty();
        }
        return o.getClass().isArray() && java.lang.reflect.Array.getLength(o) == 0;
/* Stand-in for the platform: emptiness of a value, handing on to commons-lang3. */
package kd.bos.dataentity.utils;

public class ObjectUtils {
    public static boolean isEmpty(Object o) {
        return org.apache.commons.lang3.ObjectUtils.isEmpty(o);
    }
}
