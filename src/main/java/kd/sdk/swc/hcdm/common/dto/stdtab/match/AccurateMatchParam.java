/*
 * Carries the inputs of an exact match: table id, item id, the amount to look up and the strategy
 * code. The strategy is a free String rather than an enum, so any value is accepted here and the
 * reading code decides what it means. Every field is null until set.
 */
package kd.sdk.swc.hcdm.common.dto.stdtab.match;

/**
 * 按策略精确匹配参数：项目在标准表中找金额对应的薪等薪档；策略 "1" 向下取最接近的，"2" 向上取，其他只取相等
 */
public class AccurateMatchParam {
    private Long stdTableId;
    private Long stdItemId;
    private java.math.BigDecimal amount;
    private String strategy;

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

    public java.math.BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(java.math.BigDecimal amount) {
        this.amount = amount;
    }

    public String getStrategy() {
        return strategy;
    }

    public void setStrategy(String strategy) {
        this.strategy = strategy;
    }
}
