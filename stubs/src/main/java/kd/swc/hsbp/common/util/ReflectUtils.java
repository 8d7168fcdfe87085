/* Stand-in for the platform: reads a field by name, searching the class and its superclasses. */
package kd.swc.hsbp.common.util;

import java.lang.reflect.Field;


public class ReflectUtils {
    public static Object getFieldValue(String fieldName, Object target) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(fieldName);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }
}
