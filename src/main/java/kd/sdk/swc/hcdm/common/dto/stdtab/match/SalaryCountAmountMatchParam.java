/*
 * Carries a table id, an item id and two possible inputs, a salary point count and an amount, for
 * matching against a standard table. Both values are BigDecimal and either may be null. This class
 * does not choose between them when both are set.
 */
package kd.sdk.swc.hcdm.common.dto.stdtab.match;

/**
 * 按薪点数或金额匹配标准表范围的参数
 */
public class SalaryCountAmountMatchParam {
    private Long stdTableId;
    private Long stdItemId;
    private java.math.BigDecimal salaryCount;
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

    public java.math.BigDecimal getSalaryCount() {
        return salaryCount;
    }

    public void setSalaryCount(java.math.BigDecimal salaryCount) {
        this.salaryCount = salaryCount;
    }

    public java.math.BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(java.math.BigDecimal amount) {
        this.amount = amount;
    }
}
