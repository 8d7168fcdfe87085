/* Stand-in for the platform: the print engine asks a plug-in for custom data rows. */
package kd.bos.print.core.plugin.event;

import java.util.ArrayList;
import java.util.List;


import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;

public class CustomDataLoadEvent {
    private final CustomDataSource dataSource;
    private final List<DataRowSet> customDataRows = new ArrayList<>();

    public CustomDataLoadEvent(CustomDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public CustomDataSource getDataSource() {
        return dataSource;
    }

    public List<DataRowSet> getCustomDataRows() {
        return customDataRows;
    }
}
