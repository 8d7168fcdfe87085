package kd.sdk.swc.hcdm.common.enums;

/**
 * 定调薪项目标签：标准项目与辅助项目; the code is the name, as the type field of the base data stores it
 */
public enum SalaryItemLabelEnum {
    STANDARD("STANDARD", "标准项目"),
    SPECIAL("SPECIAL", "辅助项目");

    private final String code;
    private final String name;

    SalaryItemLabelEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
