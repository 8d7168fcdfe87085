/*
 * Lists the three rank ranges an item can use, each with a string code and a multilingual name.
 */
package kd.sdk.swc.hcdm.common.enums;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 定调薪项目的薪档范围：全部薪档、指定薪档、不使用薪档
 */
public enum StdItemUseRankRangeEnum {
    ALL("1", new MultiLangEnumBridge("全部", "StdItemUseRankRangeEnum_0", "swc-hcdm-common")),
    APPOINT("2", new MultiLangEnumBridge("指定薪档", "StdItemUseRankRangeEnum_1", "swc-hcdm-common")),
    /**
     * NO has code "0" but is declared last, so the order of values() is not the order of the
     * codes.
     */
    NO("0", new MultiLangEnumBridge("不使用", "StdItemUseRankRangeEnum_2", "swc-hcdm-common"));

    private final String code;
    private final MultiLangEnumBridge i18nName;

    StdItemUseRankRangeEnum(String code, MultiLangEnumBridge i18nName) {
        this.code = code;
        this.i18nName = i18nName;
    }

    public String getCode() {
        return code;
    }

    public MultiLangEnumBridge getI18nName() {
        return i18nName;
    }

    public static StdItemUseRankRangeEnum getFromCode(String code) {
        for (StdItemUseRankRangeEnum e : values()) {
            // A null or unknown code such as "3" returns null rather than throwing, because equals
            // is called on the constant's own code.
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
