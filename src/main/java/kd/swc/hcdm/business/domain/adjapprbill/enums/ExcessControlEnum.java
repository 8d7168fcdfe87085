/*
 * String codes 0 to 2 for how an amount above the salary standard is handled, read through
 * getCode.
 */
package kd.swc.hcdm.business.domain.adjapprbill.enums;

/**
 * 超标准控制方式
 */
public enum ExcessControlEnum {
    NO_CONTROL("0"), CANNOT_EXCCONTROL("1"), CAN_EXCCONTROL("2");

    private final String code;

    ExcessControlEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
