/*
 * Three HR business scenarios that lead to salary setting, each with a lowercase string code that
 * getCode returns.
 */
package kd.swc.hcdm.common.enums;

/**
 * 人事业务的定调薪场景：入职、转正、调动
 */
public enum HrDecSalaryBizType {
    ONBRD("onbrd"), REGULAR("regular"), TRANSFER("transfer");

    private final String code;

    HrDecSalaryBizType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
