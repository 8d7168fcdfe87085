/* Stand-in for the platform: the event after entry rows were added. */
package kd.bos.entity.datamodel.events;

public class AfterAddRowEventArgs {
    private final String entryKey;
    private final int rowIndex;

    public AfterAddRowEventArgs(String entryKey, int rowIndex) {
        this.entryKey = entryKey;
        this.rowIndex = rowIndex;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
