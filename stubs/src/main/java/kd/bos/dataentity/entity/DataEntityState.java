/* Stand-in for the platform: the state of a data entity: whether it came from the database and which
 * properties (by ordinal) the user changed. */
package kd.bos.dataentity.entity;

import java.util.BitSet;

public class DataEntityState implements java.io.Serializable {
    private boolean fromDatabase;
    private final BitSet bizChanged = new BitSet();

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public boolean isBizChanged(int ordinal) {
        return ordinal >= 0 && bizChanged.get(ordinal);
    }

    /** Whether any property is marked changed. */
    public boolean isBizChanged() {
        return !bizChanged.isEmpty();
    }

    public void clearBizChanged() {
        bizChanged.clear();
    }

    public void setBizChanged(int ordinal, boolean changed) {
        if (ordinal >= 0) {
            bizChanged.set(ordinal, changed);
        }
    }
}
