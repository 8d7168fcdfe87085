/* Stand-in for the platform: hands out a domain service: the class itself, or for an interface its "Impl" class
 * in the same package or in its "impl" sub-package. */
package kd.hr.hbp.common.util;


public final class DomainFactory {
    private DomainFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getInstance(Class<T> type) {
        String pkg = type.getPackage().getName();
        String[] names = type.isInterface() ? new String[] {pkg + ".impl." + type.getSimpleName() + "Impl",
            pkg + "." + type.getSimpleName() + "Impl"} : new String[] {type.getName()};
        for (String name : names) {
            try {
                return (T) Class.forName(name).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                // try the next place
            }
        }
        throw new IllegalStateException("no implementation of " + type.getName());
/* Stand-in for the platform: hands out the domain services, one instance per class. */
package kd.hr.hbp.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DomainFactory {
    private static final Map<Class<?>, Object> INSTANCES = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> T getInstance(Class<T> type) {
        return (T) INSTANCES.computeIfAbsent(type, t -> {
            try {
                return t.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
