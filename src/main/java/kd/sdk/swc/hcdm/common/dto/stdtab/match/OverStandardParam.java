/*
 * Carries one amount together with the table, item, grade and rank it is to be checked against in
 * an over-standard calculation. It holds no logic, and every field is null until set. The amount
 * is a BigDecimal, so it keeps the scale the caller built it with.
 */
package kd.sdk.swc.hcdm.common.dto.stdtab.match;

/**
 * 超标准计算参数：标准表、定调薪项目、薪等、薪档与金额
 */
public class OverStandardParam {
    private Long stdTableId;
    private Long stdItemId;
    private Long gradeId;
    private Long rankId;
    private java.math.BigDecimal amount;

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

    public java.math.BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(java.math.BigDecimal amount) {
        this.amount = amount;
    }
}
