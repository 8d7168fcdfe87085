/*
 * Links each adjustment business entity to the entity number its data is stored under;
 * getEntityNumber returns that number.
 */
package kd.swc.hcdm.common.applybill.enums;

/**
 * 定调薪业务实体
 */
public enum AdjBizEntityType {
    ADJ_RECORD("hcdm_decadjrecord");

    private final String entityNumber;

    AdjBizEntityType(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }
}
