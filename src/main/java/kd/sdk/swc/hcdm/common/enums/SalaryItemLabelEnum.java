package kd.sdk.swc.hcdm.common.enums;

/**
 * 薪酬等级、档位的类型标签
 */
public enum SalaryItemLabelEnum {
    STANDARD("1");

    private final String code;

    SalaryItemLabelEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
