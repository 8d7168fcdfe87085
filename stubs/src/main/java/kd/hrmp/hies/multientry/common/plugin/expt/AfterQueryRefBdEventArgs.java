/* Stand-in for the platform: the reference data of a column as read for the export. */
package kd.hrmp.hies.multientry.common.plugin.expt;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterQueryRefBdEventArgs {
    private final String entityId;
    private final List<DynamicObject> datas;

    public AfterQueryRefBdEventArgs(String entityId, List<DynamicObject> datas) {
        this.entityId = entityId;
        this.datas = datas;
    }

    public String getEntityId() {
        return entityId;
    }

    public List<DynamicObject> getDatas() {
        return datas;
    }
}
