/* Stand-in for the platform: the reference data of an imported column is about to be read (or the drop-down list of the template filled, source "dropdownlist"). */
package kd.hrmp.hies.multientry.common.plugin.impt;

import kd.bos.orm.query.QFilter;

public class BeforeQueryRefBdEventArgs extends kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs {
    private final String source;
    private String orderbys;

    public BeforeQueryRefBdEventArgs(String fieldId, String baseDataName, QFilter[] filters, String source) {
        super(fieldId, baseDataName, filters);
        this.source = source;
    }

    public String getSource() {
        return source;
    }

    public String getOrderbys() {
        return orderbys;
    }

    public void setOrderbys(String orderbys) {
        this.orderbys = orderbys;
    }
}
