package kd.swc.hcdm.common.applybill.enums;

/**
 * 取人员数据的依据：按定调薪档案或按任职分配
 */
public enum FetchDataPersonBillParamsEnum {
    PARAM_ADJFILE("adjfile"), PARAM_ASSIGN("assignment");

    private final String code;

    FetchDataPersonBillParamsEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
