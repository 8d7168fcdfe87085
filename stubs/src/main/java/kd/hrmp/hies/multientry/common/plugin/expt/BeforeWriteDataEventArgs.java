/* Stand-in for the platform: the entry rows about to be written to the export file. */
package kd.hrmp.hies.multientry.common.plugin.expt;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class BeforeWriteDataEventArgs {
    private final List<DynamicObject> rows;

    public BeforeWriteDataEventArgs(List<DynamicObject> rows) {
        this.rows = rows;
    }

    public List<DynamicObject> getRows() {
        return rows;
    }
}
