/*
 * Lists the two attribution types, each with a string code and a name.
 */
package kd.sdk.swc.hcdm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 定调薪归属类型：定薪、调薪
 */
public enum AdjAttributionTypeEnum {
    DECATTRTYPE("1", "定薪"), ADJATTRTYPE("2", "调薪");

    private final String code;
    private final String displayName;

    AdjAttributionTypeEnum(String code, String displayName) {
        this.code = code;
        this.displayName = displayName;
    }

    public String getCode() {
        return code;
    }

    public String getDisplayName() {
        // Looks up localized text under a key built from the code, for example
        // "AdjAttributionTypeEnum_1" for DECATTRTYPE, and passes the stored name along with it.
        return ResManager.loadKDString(displayName, "AdjAttributionTypeEnum_" + code, "swc-hcdm-common");
    }

    public static AdjAttributionTypeEnum getByCode(String code) {
        for (AdjAttributionTypeEnum e : values()) {
            // Comparing from the constant's code means a null argument returns null instead of
            // throwing.
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
