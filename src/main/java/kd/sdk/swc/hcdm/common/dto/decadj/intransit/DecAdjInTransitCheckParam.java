package kd.sdk.swc.hcdm.common.dto.decadj.intransit;

import java.util.Date;

/**
 * 在途定调薪检查参数：员工（及其档案）
 */
public class DecAdjInTransitCheckParam {
    private Long employeeId;
    private Long adjFileId;
    private Long standardItemId;
    private Date startDate;

    public Long getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }

    public Long getAdjFileId() {
        return adjFileId;
    }

    public void setAdjFileId(Long adjFileId) {
        this.adjFileId = adjFileId;
    }

    public Long getStandardItemId() {
        return standardItemId;
    }

    public void setStandardItemId(Long standardItemId) {
        this.standardItemId = standardItemId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }
}
