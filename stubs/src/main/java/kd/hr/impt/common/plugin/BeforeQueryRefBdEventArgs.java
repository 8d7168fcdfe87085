/* Stand-in for the platform: the event before the import looks up the base data a column refers to; plug-ins may change the filters. */
package kd.hr.impt.common.plugin;

import kd.bos.orm.query.QFilter;

public class BeforeQueryRefBdEventArgs {
    private final String fieldId;
    private final String baseDataName;
    private QFilter[] filters;

    public BeforeQueryRefBdEventArgs(String fieldId, String baseDataName, QFilter[] filters) {
        this.fieldId = fieldId;
        this.baseDataName = baseDataName;
        this.filters = filters;
    }

    public String getFieldId() {
        return fieldId;
    }

    public String getBaseDataName() {
        return baseDataName;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }
}
