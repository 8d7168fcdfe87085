package kd.sdk.swc.hcdm.common.dto.stdtab.match;

/**
 * 薪酬标准表数据匹配参数：标准表（版本）、定调薪项目、薪等、薪档
 */
public class StdTableDataMatchParam {
    private Long stdTableId;
    private Long stdItemId;
    private Long gradeId;
    private Long rankId;
    /** 使用薪档的标准表只给出薪等时，不校验薪档（只取薪等区间） */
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
