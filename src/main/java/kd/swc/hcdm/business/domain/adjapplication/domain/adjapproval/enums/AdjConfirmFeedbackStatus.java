/* 定调薪确认反馈状态：未确认、已确认、已放弃 */
package kd.swc.hcdm.business.domain.adjapplication.domain.adjapproval.enums;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;


/**
 * The codes are the values stored in a confirm person's confirmstatus field; getByCode turns them
 * back into constants when records are read.
 */
public enum AdjConfirmFeedbackStatus {
    NOT_CONFIRM("0", new MultiLangEnumBridge("未确认", "AdjConfirmFeedbackStatus_0", "swc-hcdm-business")),
    CONFIRMED("1", new MultiLangEnumBridge("已确认", "AdjConfirmFeedbackStatus_1", "swc-hcdm-business")),
    REFUSED("2", new MultiLangEnumBridge("已放弃", "AdjConfirmFeedbackStatus_2", "swc-hcdm-business"));

    private final String code;
    private final MultiLangEnumBridge nameParam;

    AdjConfirmFeedbackStatus(String code, MultiLangEnumBridge nameParam) {
        this.code = code;
        this.nameParam = nameParam;
    }

    public String getCode() {
        return code;
    }

    public MultiLangEnumBridge getNameParam() {
        return nameParam;
    }

    /**
     * A linear scan over the three constants. An unknown or null code returns null, because
     * equals(null) is false. offlineConfirm leaves such a null status alone, and the statistics
     * count it as unconfirmed.
     */
    public static AdjConfirmFeedbackStatus getByCode(String code) {
        for (AdjConfirmFeedbackStatus status : values()) {
            if (status.code.equals(code)) {
                return status;
            }
        }
        return null;
    }
}
