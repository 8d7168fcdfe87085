/* Stand-in for the platform: reflection helpers. */
package kd.bos.orm.util;

import java.lang.reflect.Field;


public class ReflectionUtils {
    public static void makeAccessible(Field field) {
        field.setAccessible(true);
    }
}
