/*
 * Builds the key as prefix_fieldType_displayCode_identityId. The constructor takes the display
 * type before the field type, but the key stores the field type first.
 */
package kd.swc.hcdm.common.entity.salarystandard;

import kd.sdk.swc.hcdm.common.enums.SalaryStdGridDisplayTypeEnum;

/**
 * 表格展示中的动态列：前缀_字段类型_展示方式_标识（如对照属性配置 id），例如 dgdf_mulbasedatafield_1_601
 */
public class DynamicFieldIdGenerationParamForTabular extends BaseDynamicGridFieldIdGenerationParam {
    private final SalaryStdGridDisplayTypeEnum displayType;
    private final Long identityId;

    public DynamicFieldIdGenerationParamForTabular(String prefix, SalaryStdGridDisplayTypeEnum displayType, String fieldType, Long identityId) {
        super(prefix, fieldType);
        this.displayType = displayType;
        this.identityId = identityId;
    }

    public static DynamicFieldIdGenerationParamForTabular parseFrom(String key) {
        String[] parts = key.split("_");
        // "dgdf_mulbasedatafield_1_601" gives field type "mulbasedatafield", display code 1 and
        // identity 601. A non-numeric code or id throws NumberFormatException, and a field type
        // containing '_' shifts the parts.
        return new DynamicFieldIdGenerationParamForTabular(parts[0], SalaryStdGridDisplayTypeEnum.getFromCode(Integer.parseInt(parts[2])),
            parts[1], Long.valueOf(parts[3]));
    }

    @Override
    public String generateKey() {
        // Writes the numeric display code, which parseFrom turns back into the enum.
        return super.generateKey() + "_" + displayType.getCode() + "_" + identityId;
    }

    public Long getIdentityId() {
        return identityId;
    }
}
