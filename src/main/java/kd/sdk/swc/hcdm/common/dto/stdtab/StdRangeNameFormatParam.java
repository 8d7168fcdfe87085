/*
 * Pairs a standard table id with a range id for formatting a range name; both are Long, null until
 * set, and not checked here.
 */
package kd.sdk.swc.hcdm.common.dto.stdtab;

/**
 * 标准表对照范围名称参数：标准表与对照汇总行
 */
public class StdRangeNameFormatParam {
    private Long stdTableId;
    private Long rangeId;

    public Long getStdTableId() {
        return stdTableId;
    }

    public void setStdTableId(Long stdTableId) {
        this.stdTableId = stdTableId;
    }

    public Long getRangeId() {
        return rangeId;
    }

    public void setRangeId(Long rangeId) {
        this.rangeId = rangeId;
    }
}
