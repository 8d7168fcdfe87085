/*
 * Holds a single reason constant whose message goes through a MultiLangEnumBridge with its
 * resource key, so callers read the text through getLocaleName.
 */
package kd.sdk.swc.hcdm.common.enums;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 未找到定调薪档案的原因
 */
public enum AdjfileNotFoundErrorEnum {
    BSED_NOTHAVE_FILE(new MultiLangEnumBridge("生效日期下没有有效的定调薪档案。", "AdjfileNotFoundErrorEnum_0", "swc-hcdm-common"));

    private final MultiLangEnumBridge localeName;

    AdjfileNotFoundErrorEnum(MultiLangEnumBridge localeName) {
        this.localeName = localeName;
    }

    public MultiLangEnumBridge getLocaleName() {
        return localeName;
    }
}
