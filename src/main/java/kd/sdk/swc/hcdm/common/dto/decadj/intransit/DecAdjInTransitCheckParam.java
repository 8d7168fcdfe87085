/*
 * Carries only an employee id, which stays null until set, as input to an in-transit check.
 */
package kd.sdk.swc.hcdm.common.dto.decadj.intransit;

/**
 * 在途定调薪检查参数：员工
 */
public class DecAdjInTransitCheckParam {
    private Long employeeId;

    public Long getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }
}
