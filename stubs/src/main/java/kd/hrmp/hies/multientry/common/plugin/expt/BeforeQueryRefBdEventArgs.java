/* Stand-in for the platform: the reference data of a column is about to be read for the export (its order may be set). */
package kd.hrmp.hies.multientry.common.plugin.expt;

public class BeforeQueryRefBdEventArgs {
    private final String entityId;
    private String orderbys;

    public BeforeQueryRefBdEventArgs(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getOrderbys() {
        return orderbys;
    }

    public void setOrderbys(String orderbys) {
        this.orderbys = orderbys;
    }
}
