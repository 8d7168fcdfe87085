/* Stand-in for the platform: emptiness of a value, handing on to commons-lang3. */
package kd.bos.dataentity.utils;

public class ObjectUtils {
    public static boolean isEmpty(Object o) {
        return org.apache.commons.lang3.ObjectUtils.isEmpty(o);
    }
}
