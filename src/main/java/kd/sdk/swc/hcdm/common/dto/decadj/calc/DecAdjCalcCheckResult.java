/*
 * Three independent flags, one per calculated value, returned for each union key by
 * checkIsCalculate. All three start false because boolean fields default to false, so a flag reads
 * as passed only after its setter sets it.
 */
package kd.sdk.swc.hcdm.common.dto.decadj.calc;

/**
 * 定调薪计算结果检查结果：超标准、薪酬比率（CR）、薪酬渗透率（PR）是否已算出
 */
public class DecAdjCalcCheckResult {
    private boolean overStandardTypePass;
    private boolean salaryPercentPass;
    private boolean salarySeepratePass;

    public boolean isOverStandardTypePass() {
        return overStandardTypePass;
    }

    public void setOverStandardTypePass(boolean overStandardTypePass) {
        this.overStandardTypePass = overStandardTypePass;
    }

    public boolean isSalaryPercentPass() {
        return salaryPercentPass;
    }

    public void setSalaryPercentPass(boolean salaryPercentPass) {
        this.salaryPercentPass = salaryPercentPass;
    }

    public boolean isSalarySeepratePass() {
        return salarySeepratePass;
    }

    public void setSalarySeepratePass(boolean salarySeepratePass) {
        this.salarySeepratePass = salarySeepratePass;
    }
}
