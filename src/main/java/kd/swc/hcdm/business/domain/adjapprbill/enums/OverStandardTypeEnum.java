/*
 * String codes for where an amount lies against the standard; NOT_OVER and WITHIN_LIMIT share code
 * 0, so a code alone cannot tell them apart.
 */
package kd.swc.hcdm.business.domain.adjapprbill.enums;

/**
 * 定调薪金额相对薪酬标准的位置：未超标、高于上限、低于下限
 */
public enum OverStandardTypeEnum {
    NOT_OVER("0"), UPPER_LIMIT("1"), BELOW_LIMIT("2"), WITHIN_LIMIT("0");

    private final String code;

    OverStandardTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
