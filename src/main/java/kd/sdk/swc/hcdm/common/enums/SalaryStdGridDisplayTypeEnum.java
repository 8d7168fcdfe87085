/*
 * Names the two grid display types, with int codes 1 and 2.
 */
package kd.sdk.swc.hcdm.common.enums;

/**
 * 标准表表格的展示方式：表格（每行一个薪等薪档组合）或按项目分组（每行一个薪等，列为项目与薪档）
 */
public enum SalaryStdGridDisplayTypeEnum {
    TABULAR(1), GROUPITEMS(2);

    private final int code;

    SalaryStdGridDisplayTypeEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Any other int, for example 0, matches no constant and gives null, so callers must check the
     * result before switching on it.
     */
    public static SalaryStdGridDisplayTypeEnum getFromCode(int code) {
        for (SalaryStdGridDisplayTypeEnum e : values()) {
            if (e.code == code) {
                return e;
            }
        }
        return null;
    }
}
