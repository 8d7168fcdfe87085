/* 定调薪确认登录密码类型：工资条查询密码或定调薪确认查询密码 */
package kd.swc.hcdm.business.domain.adjapplication.domain.adjapproval.enums;

/**
 * The code is stored in the passwordtype field of confirm persons and of account records.
 */
public enum AdjConfirmPasswordType {
    PAYSLIP("1"), ADJCONFIRM("2");

    private final String code;

    AdjConfirmPasswordType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns null for an unknown or null code, so getPasswordType can yield null.
     */
    public static AdjConfirmPasswordType getByCode(String code) {
        for (AdjConfirmPasswordType type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
