/*
 * Parts of the adjustment-file detail page. The single constant, baseInfo, maps to the
 * hcdm_adjfileinfo entity.
 */
package kd.swc.hcdm.common.enums;

/**
 * 定调薪档案详情页的组成部分及其实体
 */
public enum SalaryAdjFilePartEnum {
    baseInfo("hcdm_adjfileinfo");

    private final String entityId;

    SalaryAdjFilePartEnum(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }
}
