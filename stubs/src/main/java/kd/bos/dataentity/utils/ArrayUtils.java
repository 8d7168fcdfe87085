/* Stand-in for the platform: array utilities, handed on to commons-lang3. */
package kd.bos.dataentity.utils;

public class ArrayUtils {
    public static boolean isEmpty(Object[] array) {
        return org.apache.commons.lang3.ArrayUtils.isEmpty(array);
    }

    public static boolean isNotEmpty(Object[] array) {
        return org.apache.commons.lang3.ArrayUtils.isNotEmpty(array);
    }

    public static Object[] addAll(Object[] array1, Object... array2) {
        return org.apache.commons.lang3.ArrayUtils.addAll(array1, array2);
    }
}
