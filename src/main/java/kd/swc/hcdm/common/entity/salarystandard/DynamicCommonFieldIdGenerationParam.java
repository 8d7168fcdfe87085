/*
 * Builds and reads "prefix_name" keys for fixed grid columns and query panel fields. parse is the
 * inverse of generateKey as long as the prefix contains no '_'.
 */
package kd.swc.hcdm.common.entity.salarystandard;

import kd.swc.hsbp.common.dynamic.grid.FieldIdGenerationParam;

/**
 * 动态字段的通用标识：前缀_名称，例如 dgff_rowindex、dqpdf_601（查询面板中属性配置 601 的字段）
 */
public class DynamicCommonFieldIdGenerationParam implements FieldIdGenerationParam {
    private String prefix;
    private String name;

    /**
     * Leaves both parts null until parse or the other constructor sets them.
     */
    public DynamicCommonFieldIdGenerationParam() {
    }

    public DynamicCommonFieldIdGenerationParam(String prefix, String name) {
        this.prefix = prefix;
        this.name = name;
    }

    @Override
    public String generateKey() {
        return prefix + "_" + name;
    }

    /** Reads the prefix and the name back from a key. */
    public void parse(String key) {
        // Splits only at the first '_', so "dgff_row_index" gives "dgff" and "row_index". A key
        // without '_' makes substring throw StringIndexOutOfBoundsException.
        int i = key.indexOf('_');
        this.prefix = key.substring(0, i);
        this.name = key.substring(i + 1);
    }

    public String getPrefix() {
        return prefix;
    }

    public String getName() {
        return name;
    }
}
