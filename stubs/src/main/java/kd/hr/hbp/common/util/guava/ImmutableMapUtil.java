/* Stand-in for the platform: immutable maps, handed on to guava. */
package kd.hr.hbp.common.util.guava;

import com.google.common.collect.ImmutableMap;

public class ImmutableMapUtil {
    public static <K, V> ImmutableMap.Builder<K, V> builder() {
        return ImmutableMap.builder();
    }
}
