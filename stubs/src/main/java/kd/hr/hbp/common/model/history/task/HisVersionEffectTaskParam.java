/* Stand-in for the platform: what a history-version effect task works on: the entity and its business objects. */
package kd.hr.hbp.common.model.history.task;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class HisVersionEffectTaskParam {
    private final String entityNumber;
    private final List<DynamicObject> boDataList;

    public HisVersionEffectTaskParam(String entityNumber, List<DynamicObject> boDataList) {
        this.entityNumber = entityNumber;
        this.boDataList = boDataList;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public List<DynamicObject> getBoDataList() {
        return boDataList;
    }
}
