/*
 * Names of auxiliary grid columns, held as multilingual bridges so that the caption has a resource
 * id and a resource set. The only constant is the median column.
 */
package kd.swc.hcdm.common.enums;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 标准表表格中辅助列的名称
 */
public enum SalaryStdGridFieldSeqEnum {
    MIDDLE_SEQ(new MultiLangEnumBridge("中位值", "SalaryStdGridFieldSeqEnum_0", "swc-hcdm-common"));

    private final MultiLangEnumBridge i18nName;

    SalaryStdGridFieldSeqEnum(MultiLangEnumBridge i18nName) {
        this.i18nName = i18nName;
    }

    public MultiLangEnumBridge getI18nName() {
        return i18nName;
    }
}
