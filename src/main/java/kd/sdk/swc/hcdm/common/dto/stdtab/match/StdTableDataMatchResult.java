/*
 * Returns the result of one amount match: the request it answers, whether it worked, a message,
 * the matched amount, the grade's minimum, maximum and middle amounts, and the table's currency.
 * All values are plain fields with no checks or derivation here. The middle amount is whatever the
 * producer stored; it is not computed here from the minimum and maximum.
 */
package kd.sdk.swc.hcdm.common.dto.stdtab.match;

import java.math.BigDecimal;

/**
 * 标准表金额匹配结果
 */
public class StdTableDataMatchResult {
    /**
     * Holds the request object itself, so a caller can tell which input this result answers.
     */
    private StdTableDataMatchParam param;
    /**
     * A primitive boolean, so a result that is built but never marked reads as a failure.
     */
    private boolean success;
    private String message;
    private BigDecimal amount;

    public StdTableDataMatchParam getParam() {
        return param;
    }

    public void setParam(StdTableDataMatchParam param) {
        this.param = param;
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

    public void setMessage(String message) {
        this.message = message;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    /** 薪等区间：该项目该薪等各薪档金额的最低、最高与中点 */
    private BigDecimal gradeMinAmount;
    private BigDecimal gradeMaxAmount;
    private BigDecimal gradeMiddleAmount;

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

    /**
     * Stored as a Long and null until set.
     */
    private Long currency;

    /** 标准表币种 */
    public Long getCurrency() {
        return currency;
    }

    public void setCurrency(Long currency) {
        this.currency = currency;
    }
}
