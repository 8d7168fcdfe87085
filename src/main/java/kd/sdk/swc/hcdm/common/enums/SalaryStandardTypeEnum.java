/*
 * Names the two kinds of salary standard table, each with a string code and a multilingual name.
 */
package kd.sdk.swc.hcdm.common.enums;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 薪酬标准表类型：薪点表与宽带表
 */
public enum SalaryStandardTypeEnum {
    /**
     * Codes "1" and "2" are the values getFromCode compares against, so a stored code must match
     * exactly, with no trimming or change of case.
     */
    SALARYCOUNT("1", new MultiLangEnumBridge("薪点表", "SalaryStandardTypeEnum_0", "swc-hcdm-common")),
    BROADBAND("2", new MultiLangEnumBridge("宽带表", "SalaryStandardTypeEnum_1", "swc-hcdm-common"));

    private final String code;
    private final MultiLangEnumBridge i18nName;

    SalaryStandardTypeEnum(String code, MultiLangEnumBridge i18nName) {
        this.code = code;
        this.i18nName = i18nName;
    }

    public String getCode() {
        return code;
    }

    public MultiLangEnumBridge getI18nName() {
        return i18nName;
    }

    /** The type of a code, or null for an unknown or empty code. */
    public static SalaryStandardTypeEnum getFromCode(String code) {
        for (SalaryStandardTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
