/*
 * Lists the data-source codes of adjustment records, each with a multilingual name bridge. The
 * codes do not follow declaration order: ADD_NEW is "5" and IMPORT is "3". No lookup by code is
 * provided here, so stored values have to be matched against getCode.
 */
package kd.swc.hcdm.common.decadjrecord.enums;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 定调薪记录数据来源
 */
public enum DecAdjRecordDataSourceEnum {
    INIT("1", new MultiLangEnumBridge("初始化", "DecAdjRecordDataSourceEnum_0", "swc-hcdm-common")),
    ADD_NEW("5", new MultiLangEnumBridge("新增", "DecAdjRecordDataSourceEnum_1", "swc-hcdm-common")),
    IMPORT("3", new MultiLangEnumBridge("导入", "DecAdjRecordDataSourceEnum_2", "swc-hcdm-common")),
    REVISION("6", new MultiLangEnumBridge("修订", "DecAdjRecordDataSourceEnum_3", "swc-hcdm-common"));

    private final String code;
    private final MultiLangEnumBridge i18nName;

    DecAdjRecordDataSourceEnum(String code, MultiLangEnumBridge i18nName) {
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
