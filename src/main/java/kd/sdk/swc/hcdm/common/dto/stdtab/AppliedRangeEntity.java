/*
 * Mutable bean for one applied-range row, linking a table id to a range id that is tagged with a
 * type string. All fields start null, and nothing here ties the type to the id.
 */
package kd.sdk.swc.hcdm.common.dto.stdtab;

/**
 * 标准表的适用范围行
 */
public class AppliedRangeEntity {
    private Long stdTableId;
    private String rangeType;
    private Long rangeId;

    public Long getStdTableId() {
        return stdTableId;
    }

    public void setStdTableId(Long stdTableId) {
        this.stdTableId = stdTableId;
    }

    public String getRangeType() {
        return rangeType;
    }

    public void setRangeType(String rangeType) {
        this.rangeType = rangeType;
    }

    public Long getRangeId() {
        return rangeId;
    }

    public void setRangeId(Long rangeId) {
        this.rangeId = rangeId;
    }
}
