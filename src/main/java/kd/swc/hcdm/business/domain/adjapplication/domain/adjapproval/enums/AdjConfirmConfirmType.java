/* 定调薪确认方式：线上确认或线下反馈 */
package kd.swc.hcdm.business.domain.adjapplication.domain.adjapproval.enums;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * The code is what gets written into a confirm person's confirmtype field, and it is compared
 * there when offline confirmations are counted.
 */
public enum AdjConfirmConfirmType {
    /**
     * The bridge holds default text, a resource key and a project name for the localized label.
     */
    ONLINE("1", new MultiLangEnumBridge("线上确认", "AdjConfirmConfirmType_1", "swc-hcdm-business")),
    OFF_LINE("2", new MultiLangEnumBridge("线下确认", "AdjConfirmConfirmType_2", "swc-hcdm-business"));

    /**
     * "1" or "2", compared as a string against the stored confirmtype value.
     */
    private final String code;
    private final MultiLangEnumBridge nameParam;

    AdjConfirmConfirmType(String code, MultiLangEnumBridge nameParam) {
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
