package kd.sdk.swc.hcdm.common.dto.stdtab.match;

import java.math.BigDecimal;

/**
 * 薪酬标准表数据匹配结果：金额与薪等区间（最小、中位、最大）
 */
public class StdTableDataMatchResult {
    private boolean success;
    private String message;
    private BigDecimal amount;
    private BigDecimal gradeMinAmount;
    private BigDecimal gradeMaxAmount;
    private BigDecimal gradeMiddleAmount;

    public static StdTableDataMatchResult fail(String message) {
        StdTableDataMatchResult result = new StdTableDataMatchResult();
        result.message = message;
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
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
