/* 定调薪确认发送状态：待发送、已发送 */
package kd.swc.hcdm.business.domain.adjapplication.domain.adjapproval.enums;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * Only HAS_SENT is compared in the confirmation statistics; any other stored value counts as not
 * sent.
 */
public enum AdjConfirmSendStatus {
    NOT_SENT("0", new MultiLangEnumBridge("待发送", "AdjConfirmSendStatus_0", "swc-hcdm-business")),
    HAS_SENT("1", new MultiLangEnumBridge("已发送", "AdjConfirmSendStatus_1", "swc-hcdm-business"));

    private final String code;
    private final MultiLangEnumBridge nameParam;

    AdjConfirmSendStatus(String code, MultiLangEnumBridge nameParam) {
        this.code = code;
        this.nameParam = nameParam;
    }

    public String getCode() {
        return code;
    }

    public MultiLangEnumBridge getNameParam() {
        return nameParam;
    }
}
