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
}
