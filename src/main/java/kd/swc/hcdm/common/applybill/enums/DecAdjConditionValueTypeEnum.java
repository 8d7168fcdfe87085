/* 取数条件的比较值类型：固定值或定调薪确认字段 */
package kd.swc.hcdm.common.applybill.enums;

/**
 * Stored codes "1" and "2" map back to constants through getEnumByCode.
 */
public enum DecAdjConditionValueTypeEnum {
    TYPE_FIXED("1", "固定值"), TYPE_DECADJCONFIRM("2", "定调薪确认字段");

    private final String code;
    private final String desc;

    DecAdjConditionValueTypeEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    public static DecAdjConditionValueTypeEnum getEnumByCode(String code) {
        // Linear scan over the constants. An unknown or null code matches nothing and returns
        // null, so callers must handle null.
        for (DecAdjConditionValueTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
