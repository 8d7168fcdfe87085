/* Stand-in for the platform: the query of referenced base data whose names an export writes. */
package kd.hr.expt.common.plugin;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeQueryRefBdEventArgs {
    private final String refEntityId;
    private final List<QFilter> qFilters;

    public BeforeQueryRefBdEventArgs(String refEntityId, List<QFilter> qFilters) {
        this.refEntityId = refEntityId;
        this.qFilters = qFilters;
    }

    public String getRefEntityId() {
        return refEntityId;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    private String fieldId;

    public BeforeQueryRefBdEventArgs(String refEntityId, String fieldId, List<QFilter> qFilters) {
        this(refEntityId, qFilters);
        this.fieldId = fieldId;
    }

    /** The exported field whose base data is read. */
    public String getFieldId() {
        return fieldId;
    }

    public QFilter[] getFilters() {
        return qFilters.toArray(new QFilter[0]);
    }

    public void setFilters(QFilter[] filters) {
        qFilters.clear();
        qFilters.addAll(java.util.Arrays.asList(filters));
    }
}
