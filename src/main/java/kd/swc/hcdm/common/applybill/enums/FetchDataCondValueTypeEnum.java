/* 取数条件比较值的类型：固定值、人员参数、单据参数（与平台的条件值类型同码） */
package kd.swc.hcdm.common.applybill.enums;

import kd.swc.hsbp.common.enums.ConditionValueTypeEnum;

/**
 * Fixed and person reuse the platform ConditionValueTypeEnum codes, so they stay equal to them.
 * Bill has its own code "4".
 */
public enum FetchDataCondValueTypeEnum {
    TYPE_FIXED(ConditionValueTypeEnum.TYPE_FIXED.getCode(), "固定值"), TYPE_PERSON(ConditionValueTypeEnum.TYPE_PERSON.getCode(), "人员"),
    TYPE_BILL("4", "单据");

    private final String code;
    private final String desc;

    FetchDataCondValueTypeEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    public static FetchDataCondValueTypeEnum getEnumByCode(String code) {
        // An unknown or null code matches nothing and returns null.
        for (FetchDataCondValueTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
