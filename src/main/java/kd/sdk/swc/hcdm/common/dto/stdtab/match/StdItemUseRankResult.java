/*
 * Returns the rank ids used by one item of one standard table, together with the table and item
 * ids.
 */
package kd.sdk.swc.hcdm.common.dto.stdtab.match;

import java.util.List;

/**
 * 标准表项目使用的薪档
 */
public class StdItemUseRankResult {
    private Long stdTableId;
    private Long stdItemId;
    /**
     * Not initialised, so it is null until set, unlike the rank id lists in the item entity, which
     * start empty.
     */
    private List<Long> rankIds;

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

    public List<Long> getRankIds() {
        return rankIds;
    }

    public void setRankIds(List<Long> rankIds) {
        this.rankIds = rankIds;
    }
}
