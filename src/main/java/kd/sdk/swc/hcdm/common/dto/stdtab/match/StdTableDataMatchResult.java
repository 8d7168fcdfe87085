package kd.sdk.swc.hcdm.common.dto.stdtab.match;

import java.math.BigDecimal;

/**
 * 薪酬标准表数据匹配结果：金额、币种及薪等的最小值、最大值和中位值
 */
public class StdTableDataMatchResult {
    private boolean success;
    private String message;
    private BigDecimal amount;
    private Long currency;
    private BigDecimal gradeMinAmount;
    private BigDecimal gradeMaxAmount;
    private BigDecimal gradeMiddleAmount;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public Long getCurrency() {
        return currency;
    }

    public void setCurrency(Long currency) {
        this.currency = currency;
    }

    public BigDecimal getGradeMinAmount() {
        return gradeMinAmount;
    }

    public void setGradeMinAmount(BigDecimal gradeMinAmount) {
        this.gradeMinAmount = gradeMinAmount;
    }

    public BigDecimal getGradeMaxAmount() {
        return gradeMaxAmount;
    }

    public void setGradeMaxAmount(BigDecimal gradeMaxAmount) {
        this.gradeMaxAmount = gradeMaxAmount;
    }

    public BigDecimal getGradeMiddleAmount() {
        return gradeMiddleAmount;
    }

    public void setGradeMiddleAmount(BigDecimal gradeMiddleAmount) {
        this.gradeMiddleAmount = gradeMiddleAmount;
    }
}
