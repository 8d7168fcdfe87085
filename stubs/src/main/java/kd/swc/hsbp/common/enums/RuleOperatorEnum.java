/* Stand-in for the platform: rule operators with their value and display name. */
package kd.swc.hsbp.common.enums;

public enum RuleOperatorEnum {
    EQUAL("=", "等于"), NOT_EQUAL("!=", "不等于"), GREATER(">", "大于"), GREATER_EQUAL(">=", "大于等于"), LESS("<", "小于"),
    LESS_EQUAL("<=", "小于等于"), IN("in", "包含"), NOT_IN("not in", "不包含"), IS_NULL("is null", "为空"),
    IS_NOT_NULL("is not null", "不为空");

    private final String value;
    private final String name;

    RuleOperatorEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public static RuleOperatorEnum getEnum(String value) {
        for (RuleOperatorEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
