/* Stand-in for the platform: the event before the imported entity's metadata loads. */
package kd.hr.impt.common.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeLoadEntityEventArgs extends HRImportEventArgs {
    private final String entityId;

    public BeforeLoadEntityEventArgs(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }

    private final List<QFilter> commonFilters = new ArrayList<>();

    /** Filters every lookup of stored records (existing data) must meet. */
    public List<QFilter> getCommonFilters() {
        return commonFilters;
    }
}
