package kd.sdk.swc.hcdm.common.enums;

/**
 * 薪档标签：标准档与辅助档; the code is the name, as the type field of the base data stores it
 */
public enum SalaryRankLabelEnum {
    STANDARD("STANDARD", "标准档"),
    SPECIAL("SPECIAL", "辅助档");

    private final String code;
    private final String name;

    SalaryRankLabelEnum(String code, String name) {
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
