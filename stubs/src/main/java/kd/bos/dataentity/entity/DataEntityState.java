/* Stand-in for the platform: which properties of a data entity count as changed by the business (by ordinal). */
package kd.bos.dataentity.entity;

import java.util.HashSet;
import java.util.Set;

public class DataEntityState {
    private final Set<Integer> unchanged = new HashSet<>();

    public void setBizChanged(int ordinal, boolean changed) {
        if (changed) {
            unchanged.remove(ordinal);
        } else {
            unchanged.add(ordinal);
        }
    }

    public boolean isBizChanged(int ordinal) {
        return !unchanged.contains(ordinal);
    }
}
