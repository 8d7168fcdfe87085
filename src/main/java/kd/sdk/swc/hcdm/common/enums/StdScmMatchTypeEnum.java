/*
 * Each match-type constant pairs a stable string code, "1" to "3" in declaration order, with a
 * MultiLangEnumBridge that holds a default Chinese label, a resource key and a resource project.
 * Code paths can compare the code, and forms can show the localised name through getI18nName.
 */
package kd.sdk.swc.hcdm.common.enums;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 薪酬体系中定调薪项目的薪酬标准匹配方式
 */
public enum StdScmMatchTypeEnum {
    STANDARD_DATA_MATCH("1", new MultiLangEnumBridge("按薪酬标准数据匹配", "StdScmMatchTypeEnum_0", "swc-hcdm-common")),
    CONTRAST_PROP_MATCH("2", new MultiLangEnumBridge("按比较属性匹配", "StdScmMatchTypeEnum_1", "swc-hcdm-common")),
    SEL_GRADE_RANK_NO_MATCH("3", new MultiLangEnumBridge("选择薪等薪档，不匹配", "StdScmMatchTypeEnum_2", "swc-hcdm-common"));

    private final String code;
    private final MultiLangEnumBridge i18nName;

    StdScmMatchTypeEnum(String code, MultiLangEnumBridge i18nName) {
        this.code = code;
        this.i18nName = i18nName;
    }

    public String getCode() {
        return code;
    }

    public MultiLangEnumBridge getI18nName() {
        return i18nName;
    }
}
