/* Stand-in for the platform: a concurrent map. */
package kd.hr.hbp.common.util.concurrent;


import java.util.concurrent.ConcurrentHashMap;

public class NullableConcurrentHashMap<K, V> extends ConcurrentHashMap<K, V> {
    public NullableConcurrentHashMap(int initialCapacity, boolean nullable) {
        super(initialCapacity);
    }
}
