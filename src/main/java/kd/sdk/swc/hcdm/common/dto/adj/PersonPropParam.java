/* 取人员属性的参数：定调薪档案、唯一标识和取数日期 */
package kd.sdk.swc.hcdm.common.dto.adj;

import java.util.Date;

/**
 * The class has no constructor arguments, so every field stays null until its setter is called.
 */
public class PersonPropParam {
    private Long adjFileBoId;
    private String uniqueCode;
    private Date bsed;

    public Long getAdjFileBoId() {
        return adjFileBoId;
    }

    public void setAdjFileBoId(Long adjFileBoId) {
        this.adjFileBoId = adjFileBoId;
    }

    public String getUniqueCode() {
        return uniqueCode;
    }

    public void setUniqueCode(String uniqueCode) {
        this.uniqueCode = uniqueCode;
    }

    public Date getBsed() {
        return bsed;
    }

    /**
     * Stores the given Date object itself, not a copy, so later changes to that object show
     * through getBsed.
     */
    public void setBsed(Date bsed) {
        this.bsed = bsed;
    }
}
