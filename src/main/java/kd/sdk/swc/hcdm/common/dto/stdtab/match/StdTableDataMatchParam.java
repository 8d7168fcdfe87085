/*
 * Asks for the amount of one table cell, picked by table, item, grade and rank.
 */
package kd.sdk.swc.hcdm.common.dto.stdtab.match;

/**
 * 标准表金额匹配参数：标准表、定调薪项目、薪等、薪档
 */
public class StdTableDataMatchParam {
    private Long stdTableId;
    private Long stdItemId;
    private Long gradeId;
    private Long rankId;
    /**
     * A primitive boolean, so it is false on a new instance, and a caller must set it to true to
     * ask for the skip.
     */
    private boolean skipUseRankCheck;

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

    public Long getGradeId() {
        return gradeId;
    }

    public void setGradeId(Long gradeId) {
        this.gradeId = gradeId;
    }

    public Long getRankId() {
        return rankId;
    }

    public void setRankId(Long rankId) {
        this.rankId = rankId;
    }

    public boolean isSkipUseRankCheck() {
        return skipUseRankCheck;
    }

    public void setSkipUseRankCheck(boolean skipUseRankCheck) {
        this.skipUseRankCheck = skipUseRankCheck;
    }
}
