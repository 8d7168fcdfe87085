/* Stand-in for the platform: creates the module's domain services. */
package kd.hr.hbp.common.util;

public class DomainFactory {
    public static <T> T getInstance(Class<T> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
