/*
 * Each constant wraps a fixed string code, "1" to "4" in declaration order, which getCode returns.
 */
package kd.sdk.swc.hcdm.common.enums;

/**
 * 薪酬体系中定调薪项目的适用范围
 */
public enum StdScmItemApplicationScopeEnum {
    APP_SCOPE_APPLY_BILL("1"), APP_SCOPE_CANDDECAPPR_BILL("2"), APP_SCOPE_DECADJRECORD("3"), APP_SCOPE_DECADJTEMP_OFFER("4");

    private final String code;

    StdScmItemApplicationScopeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
