/*
 * Base of the grid field keys: it holds a prefix and a field type and writes them as
 * "prefix_fieldType". Subclasses append further parts, and parseFrom here reads back only the
 * first two.
 */
package kd.swc.hcdm.common.entity.salarystandard;

/**
 * 标准表动态表格字段标识：前缀（dgff 固定列 / dgdf 数据列）_字段类型_其余部分，例如 dgdf_amount_201_401_a
 */
public class BaseDynamicGridFieldIdGenerationParam {
    protected String prefix;
    protected String fieldType;

    public BaseDynamicGridFieldIdGenerationParam() {
    }

    public BaseDynamicGridFieldIdGenerationParam(String prefix, String fieldType) {
        this.prefix = prefix;
        this.fieldType = fieldType;
    }

    public static BaseDynamicGridFieldIdGenerationParam parseFrom(String key) {
        String[] parts = key.split("_");
        // "dgdf_amount_201_401_a" gives prefix "dgdf" and type "amount"; the later parts are
        // dropped. A key without '_' gets an empty type.
        return new BaseDynamicGridFieldIdGenerationParam(parts[0], parts.length > 1 ? parts[1] : "");
    }

    public String getPrefix() {
        return prefix;
    }

    public String getFieldType() {
        return fieldType;
    }

    public String generateKey() {
        return prefix + "_" + fieldType;
    }
}
