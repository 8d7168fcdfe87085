/*
 * Mutable input for the calculation-completeness check; each object describes one detail row,
 * named by unionId. It carries the row's matched table and item, its grade-rank range, the
 * interval amounts and the values already computed. checkIsCalculate takes a list of these and
 * returns a map keyed by the union key. Two params with the same unionId therefore land on the
 * same map key.
 */
package kd.sdk.swc.hcdm.common.dto.decadj.calc;

import java.math.BigDecimal;

/**
 * 定调薪计算结果检查参数：一条明细的标准表匹配与计算结果
 */
public class DecAdjCalcCheckParam {
    /**
     * There is no constructor, so this and every other field is null until its setter runs.
     */
    private String unionId;
    private String excessControl;
    private String overStandardType;
    /**
     * Computed ratio and penetration values are kept as BigDecimal and stay null until set.
     */
    private BigDecimal salaryPercent;
    private BigDecimal salarySeeprate;
    private String matchType;
    private BigDecimal minAmount;
    /**
     * The interval bounds of the matched standard are BigDecimal, so amounts keep their scale.
     * Nothing here checks that min, middle and max are in order.
     */
    private BigDecimal middleAmount;
    private BigDecimal maxAmount;
    /**
     * Kept as a plain string and passed on unparsed.
     */
    private String gradeRankRange;
    /**
     * The table and item the amounts were matched from.
     */
    private Long stdTableId;
    private Long stdItemId;

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public String getExcessControl() {
        return excessControl;
    }

    public void setExcessControl(String excessControl) {
        this.excessControl = excessControl;
    }

    public String getOverStandardType() {
        return overStandardType;
    }

    public void setOverStandardType(String overStandardType) {
        this.overStandardType = overStandardType;
    }

    public BigDecimal getSalaryPercent() {
        return salaryPercent;
    }

    public void setSalaryPercent(BigDecimal salaryPercent) {
        this.salaryPercent = salaryPercent;
    }

    public BigDecimal getSalarySeeprate() {
        return salarySeeprate;
    }

    public void setSalarySeeprate(BigDecimal salarySeeprate) {
        this.salarySeeprate = salarySeeprate;
    }

    public String getMatchType() {
        return matchType;
    }

    public void setMatchType(String matchType) {
        this.matchType = matchType;
    }

    public BigDecimal getMinAmount() {
        return minAmount;
    }

    public void setMinAmount(BigDecimal minAmount) {
        this.minAmount = minAmount;
    }

    public BigDecimal getMiddleAmount() {
        return middleAmount;
    }

    public void setMiddleAmount(BigDecimal middleAmount) {
        this.middleAmount = middleAmount;
    }

    public BigDecimal getMaxAmount() {
        return maxAmount;
    }

    public void setMaxAmount(BigDecimal maxAmount) {
        this.maxAmount = maxAmount;
    }

    public String getGradeRankRange() {
        return gradeRankRange;
    }

    public void setGradeRankRange(String gradeRankRange) {
        this.gradeRankRange = gradeRankRange;
    }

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
}
