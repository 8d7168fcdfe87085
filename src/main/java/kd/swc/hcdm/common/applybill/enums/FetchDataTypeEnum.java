/*
 * Names the data-fetch scenario, exposed as the code "decadj" through getCode.
 */
package kd.swc.hcdm.common.applybill.enums;

/**
 * 取数场景
 */
public enum FetchDataTypeEnum {
    DECADJ_FETCHDATA_TYPE("decadj");

    private final String code;

    FetchDataTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
