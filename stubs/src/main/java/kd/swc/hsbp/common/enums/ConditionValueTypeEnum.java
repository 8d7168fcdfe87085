/* Stand-in for the platform: the kinds of value a condition compares with. */
package kd.swc.hsbp.common.enums;

public enum ConditionValueTypeEnum {
    TYPE_FIXED("0"), TYPE_FTITEM("1"), TYPE_SPITEM("2"), TYPE_PERSON("3");

    private final String code;

    ConditionValueTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
