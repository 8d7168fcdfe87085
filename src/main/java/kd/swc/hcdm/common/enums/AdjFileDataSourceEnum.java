/*
 * Two data sources for an adjustment file, each mapped to a one-character string code that getCode
 * returns.
 */
package kd.swc.hcdm.common.enums;

/**
 * 定调薪档案数据来源
 */
public enum AdjFileDataSourceEnum {
    MANUAL("1"), IMPORT("2");

    private final String code;

    AdjFileDataSourceEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
