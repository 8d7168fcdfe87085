/*
 * Builds the id of a fixed column in the standard-table grid. It appends the display-type code and
 * the column name, each after an underscore, to the key that the base class forms from the prefix
 * and the field type.
 */
package kd.swc.hcdm.common.entity.salarystandard;

import kd.sdk.swc.hcdm.common.enums.SalaryStdGridDisplayTypeEnum;

/**
 * 标准表表格的固定列：前缀_字段类型_展示方式_名称，例如薪等列 dgff_textfield_2_grade
 */
public class FixedFieldIdGenerationParam extends BaseDynamicGridFieldIdGenerationParam {
    private final SalaryStdGridDisplayTypeEnum displayType;
    private final String name;

    public FixedFieldIdGenerationParam(String prefix, SalaryStdGridDisplayTypeEnum displayType, String fieldType, String name) {
        super(prefix, fieldType);
        this.displayType = displayType;
        this.name = name;
    }

    @Override
    public String generateKey() {
        // A null displayType throws NullPointerException here, because getCode is called on it.
        return super.generateKey() + "_" + displayType.getCode() + "_" + name;
    }
}
