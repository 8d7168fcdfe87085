/*
 * Maps the five adjustment-file statuses to the letter codes A–E and to Chinese default names, and
 * turns a code into its localized display text.
 */
package kd.swc.hcdm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 定调薪档案状态
 */
public enum AdjFileStatusEnum {
    TEMP("A", "暂存"), SUBMIT("B", "已提交"), AUDIT("C", "已审核"), INVALID("D", "已失效"), DISCARD("E", "已废弃");

    private final String code;
    private final String name;

    AdjFileStatusEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    /** 状态编码的显示名称；未知编码原样返回 */
    public static String getDisplayNameByCode(String code) {
        for (AdjFileStatusEnum e : values()) {
            // Matching ignores case and treats null as empty. A null code therefore matches no
            // status and falls through to return null.
            if (e.code.equalsIgnoreCase(code == null ? "" : code)) {
                // The resource id is built from the ordinal, so reordering the constants changes
                // which translation each one loads.
                return ResManager.loadKDString(e.name, "AdjFileStatusEnum_" + e.ordinal(), "swc-hcdm-common");
            }
        }
        return code;
    }
}
