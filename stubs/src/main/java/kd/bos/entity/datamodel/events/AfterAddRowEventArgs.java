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

    public RowDataEntity[] getRowDataEntities() {
        return rowDataEntities;
    }
}
