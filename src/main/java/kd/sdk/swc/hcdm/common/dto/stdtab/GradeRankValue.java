package kd.sdk.swc.hcdm.common.dto.stdtab;

/**
 * 对照数据行的薪等薪档范围值：薪等与薪档
 */
public class GradeRankValue {
    private Long gradeId;
    private Long rankId;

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

    /** A range of the grade/rank codes (code = grade index x carry + rank index), from start to end. */
    private Integer start;
    private Integer end;

    public Integer getStart() {
        return start;
    }

    public void setStart(Integer start) {
        this.start = start;
    }

    public Integer getEnd() {
        return end;
    }

    public void setEnd(Integer end) {
        this.end = end;
    }
}
