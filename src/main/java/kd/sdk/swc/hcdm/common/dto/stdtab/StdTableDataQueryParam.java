/*
 * Asks for the data of one standard table, optionally limited to a list of item ids.
 */
package kd.sdk.swc.hcdm.common.dto.stdtab;

/**
 * 标准表数据查询参数：标准表与定调薪项目（空为全部项目）
 */
public class StdTableDataQueryParam {
    private Long stdTableId;
    /**
     * Starts as null, not as an empty list, so a filter that is never set reaches the reader as
     * null.
     */
    private java.util.List<Long> itemIds;

    public Long getStdTableId() {
        return stdTableId;
    }

    public void setStdTableId(Long stdTableId) {
        this.stdTableId = stdTableId;
    }

    public java.util.List<Long> getItemIds() {
        return itemIds;
    }

    public void setItemIds(java.util.List<Long> itemIds) {
        this.itemIds = itemIds;
    }
}
