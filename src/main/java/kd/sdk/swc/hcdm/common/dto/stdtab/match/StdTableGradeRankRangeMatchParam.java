/*
 * Asks whether one grade and rank of a table lie inside a range string.
 */
package kd.sdk.swc.hcdm.common.dto.stdtab.match;

/**
 * 标准表薪等薪档范围匹配参数：范围（每个薪等薪档一位，"1" 在范围内）是否含该薪等薪档
 */
public class StdTableGradeRankRangeMatchParam {
    private Long stdTableId;
    /**
     * Kept as a String whose length and characters are not checked here, so a range that is null
     * or shorter than expected reaches the reader unchanged.
     */
    private String gradeRankRange;
    private Long gradeId;
    private Long rankId;

    public Long getStdTableId() {
        return stdTableId;
    }

    public void setStdTableId(Long stdTableId) {
        this.stdTableId = stdTableId;
    }

    public String getGradeRankRange() {
        return gradeRankRange;
    }

    public void setGradeRankRange(String gradeRankRange) {
        this.gradeRankRange = gradeRankRange;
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
}
