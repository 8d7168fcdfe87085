/* Stand-in for the platform: immutable sets, handing on to guava. */
package kd.hr.hbp.common.util.guava;

import java.util.Set;

import com.google.common.collect.ImmutableSet;

public class ImmutableSetUtil {
    @SafeVarargs
    public static <T> Set<T> of(T... values) {
        return ImmutableSet.copyOf(values);
    }
}
