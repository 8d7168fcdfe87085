package kd.sdk.swc.hcdm.common.dto.stdtab;

import java.math.BigDecimal;

/**
 * 标准表数据：某定调薪项目在某薪等薪档上的金额与薪点数
 */
public class SalaryStdDataEntity {
    private Long itemId;
    private Long gradeId;
    private Long rankId;
    private BigDecimal amount;
    private BigDecimal salaryCount;

    public Long getItemId() {
        return itemId;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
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

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getSalaryCount() {
        return salaryCount;
    }

    public void setSalaryCount(BigDecimal salaryCount) {
        this.salaryCount = salaryCount;
    }

    public SalaryStdDataEntity() {
    }

    /** A cell of the table; the last two values (the cell's lower and upper ratio) are not kept by the grid. */
    public SalaryStdDataEntity(Long stdTableId, Long itemId, Long gradeId, Long rankId, BigDecimal salaryCount,
        BigDecimal amount, BigDecimal lowRatio, BigDecimal highRatio) {
        this.stdTableId = stdTableId;
        this.itemId = itemId;
        this.gradeId = gradeId;
        this.rankId = rankId;
        this.salaryCount = salaryCount;
        this.amount = amount;
    }

    /** The lower value of the cell: a broadband rank point is its amount. */
    public BigDecimal getMin() {
        return amount;
    }

    /** Sets the value of a slot: 0 the amount, 1 the salary points. */
    public void setValueBySeq(BigDecimal value, int seq) {
        if (seq == 1) {
            this.salaryCount = value;
        } else {
            this.amount = value;
        }
    }

    /** The table of the cell (read by the revision of table data). */
    private Long stdTableId;

    public Long getStdTableId() {
        return stdTableId;
    }

    public void setStdTableId(Long stdTableId) {
        this.stdTableId = stdTableId;
    }
}
