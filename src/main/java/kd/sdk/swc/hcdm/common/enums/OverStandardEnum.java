/*
 * Gives the two over-standard cases, codes "1" and "2", each with a multilingual name. Unlike the
 * other coded enums here it has no lookup by code, so callers must compare getCode themselves.
 */
package kd.sdk.swc.hcdm.common.enums;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 定调薪金额超出薪酬标准的情况（编码同超标类型）
 */
public enum OverStandardEnum {
    UPPER_LIMIT("1", new MultiLangEnumBridge("高于上限", "OverStandardEnum_0", "swc-hcdm-common")),
    BELOW_LIMIT("2", new MultiLangEnumBridge("低于下限", "OverStandardEnum_1", "swc-hcdm-common"));

    private final String code;
    private final MultiLangEnumBridge i18nName;

    OverStandardEnum(String code, MultiLangEnumBridge i18nName) {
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
