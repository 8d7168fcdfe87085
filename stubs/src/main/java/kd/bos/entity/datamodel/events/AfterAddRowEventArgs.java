/* Stand-in for the platform: the event after entry rows were added. */
package kd.bos.entity.datamodel.events;

public class AfterAddRowEventArgs {
    private final String entryKey;
    private final int rowIndex;

    public AfterAddRowEventArgs(String entryKey, int rowIndex) {
        this.entryKey = entryKey;
        this.rowIndex = rowIndex;
/* Stand-in for the platform: entry rows were added. */
package kd.bos.entity.datamodel.events;

import kd.bos.entity.datamodel.RowDataEntity;

public class AfterAddRowEventArgs {
    private final String entryKey;
    private final RowDataEntity[] rowDataEntities;

    public AfterAddRowEventArgs(String entryKey, RowDataEntity[] rowDataEntities) {
        this.entryKey = entryKey;
        this.rowDataEntities = rowDataEntities;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public int getRowIndex() {
        return rowIndex;
    public RowDataEntity[] getRowDataEntities() {
        return rowDataEntities;
    }
}
