package kd.sdk.swc.hcdm.common.dto.stdtab.match;

import java.math.BigDecimal;

/**
 * 标准表金额匹配结果
 */
public class StdTableDataMatchResult {
    private StdTableDataMatchParam param;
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

    private Long currency;
    private BigDecimal gradeMinAmount;
    private BigDecimal gradeMaxAmount;
    private BigDecimal gradeMiddleAmount;

    /** 标准表币种 */
    public Long getCurrency() {
        return currency;
    }

    public void setCurrency(Long currency) {
        this.currency = currency;
    }

    /** 薪等各薪档金额的最小值 */
    public BigDecimal getGradeMinAmount() {
        return gradeMinAmount;
    }

    public void setGradeMinAmount(BigDecimal gradeMinAmount) {
        this.gradeMinAmount = gradeMinAmount;
    }

    /** 薪等各薪档金额的最大值 */
    public BigDecimal getGradeMaxAmount() {
        return gradeMaxAmount;
    }

    public void setGradeMaxAmount(BigDecimal gradeMaxAmount) {
        this.gradeMaxAmount = gradeMaxAmount;
    }

    /** 薪等的中位值：最小值与最大值的中点 */
    public BigDecimal getGradeMiddleAmount() {
        return gradeMiddleAmount;
    }

    public void setGradeMiddleAmount(BigDecimal gradeMiddleAmount) {
        this.gradeMiddleAmount = gradeMiddleAmount;
    }
}
