package kd.swc.hcdm.business.domain.salarystandard;

import kd.sdk.swc.hcdm.common.enums.SalaryStandardTypeEnum;

/**
 * 标准表显示参数的取值：-1 表示不显示，其余值为显示时的取值
 */
public final class DisplayParamHelper {
    private static final int HIDDEN = -1;

    private DisplayParamHelper() {
    }

    public static int getCodeByVisible(boolean visible) {
        return visible ? 1 : HIDDEN;
    }

    public static boolean checkVisibleByCode(int code) {
        return code != HIDDEN;
    }

    public static boolean getValueForBooleanAp(int code) {
        return code == 1;
    }

    public static int displayParamBooleanValueToInt(Boolean value) {
        return Boolean.TRUE.equals(value) ? 1 : 0;
    }

    /** "Only show salary counts" is offered (off) for a salary-count table that uses salary counts, else hidden. */
    public static int getDefaultCodeOfOnlyScByUseSc(int isUseSalaryCount, SalaryStandardTypeEnum type) {
        return type == SalaryStandardTypeEnum.SALARYCOUNT && isUseSalaryCount == 1 ? 0 : HIDDEN;
    }
}
