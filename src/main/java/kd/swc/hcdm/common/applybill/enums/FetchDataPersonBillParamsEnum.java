/*
 * Names the sources of person data (adjustment file or assignment) and the bill's effective-date
 * parameter. getPersonParams keeps the person sources apart from the bill parameter.
 */
package kd.swc.hcdm.common.applybill.enums;

/**
 * 取人员数据的依据：按定调薪档案或按任职分配；单据参数：生效日期
 */
public enum FetchDataPersonBillParamsEnum {
    PARAM_ADJFILE("adjfile", "定调薪档案"), PARAM_ASSIGN("assignment", "任职分配"), PARAM_BSED("bsed", "生效日期");

    private final String code;
    private final String desc;

    FetchDataPersonBillParamsEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    /** 人员参数（单据参数以外的） */
    public static java.util.List<FetchDataPersonBillParamsEnum> getPersonParams() {
        // PARAM_BSED is left out. The list has a fixed size, so add and remove throw
        // UnsupportedOperationException.
        return java.util.Arrays.asList(PARAM_ADJFILE, PARAM_ASSIGN);
    }
}
