/*
 * Names a table and an item for asking whether that item uses ranks; both ids are Long and start
 * as null.
 */
package kd.sdk.swc.hcdm.common.dto.stdtab.match;

/**
 * 标准表项目是否使用薪档的查询参数
 */
public class StdItemIsUseRankParam {
    private Long stdTableId;
    private Long stdItemId;

    public Long getStdTableId() {
        return stdTableId;
    }

    public void setStdTableId(Long stdTableId) {
        this.stdTableId = stdTableId;
    }

    public Long getStdItemId() {
        return stdItemId;
    }

    public void setStdItemId(Long stdItemId) {
        this.stdItemId = stdItemId;
    }
}
