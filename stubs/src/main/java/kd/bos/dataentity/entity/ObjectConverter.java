/* Stand-in for the platform: converts a value to a type. */
package kd.bos.dataentity.entity;

public class ObjectConverter {
    public static Object convert(Object value, Class<?> type, boolean nullable) {
        if (value == null) {
            return nullable ? null : type == Boolean.class ? Boolean.FALSE : null;
        }
        if (type == Boolean.class) {
            return value instanceof Boolean ? value : "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
        }
        if (type == Long.class) {
            return DynamicObject.toLong(value);
        }
        return type == String.class ? value.toString() : value;
    }
}
