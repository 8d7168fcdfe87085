/*
 * Computes the amounts of a salary standard table in place. calculate first sets each salary-count
 * cell to its salary points times the table's salary-point amount. Then, when the params ask for
 * it, it sets each total item's amount to the sum of the standard items on the same grade and
 * rank. Last it rounds through resetPrecision, so the totals add unrounded products.
 * doCalcValueBySalaryCount gives the same product for a single value, already rounded.
 */
package kd.swc.hcdm.business.domain.salarystandard.calculate;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStandardBaseEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStandardEntryData;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStdDataEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStdItemEntity;
import kd.sdk.swc.hcdm.common.enums.SalaryItemLabelEnum;
import kd.sdk.swc.hcdm.common.enums.SalaryStandardTypeEnum;
import kd.swc.hcdm.common.constants.HCDMConstants;
import kd.swc.hcdm.common.constants.SalaryStandardConstants;

/**
 * 标准表计算：薪点表按薪点数乘薪点值得金额，合计类项目取同一薪等薪档上其他标准项目之和，金额按标准表精度舍入
 */
public final class SalaryStdCalculateHelper {

    private SalaryStdCalculateHelper() {
    }

    /** Rounds every amount to the scale of the table. */
    public static void resetPrecision(SalaryStandardEntryData data) {
        // Scale comes from the table; cells with a null amount stay null.
        int scale = data.getStdBaseEntity().getScale();
        for (SalaryStdDataEntity d : data.getStdDataEntities()) {
            if (d.getAmount() != null) {
                d.setAmount(d.getAmount().setScale(scale, HCDMConstants.ROUNDING_MODE));
            }
        }
    }

    public static void calculate(IFormView view, SalaryStandardEntryData data, Map<String, Object> params) {
        SalaryStandardBaseEntity base = data.getStdBaseEntity();
        BigDecimal countAmount = base.getSalaryCountAmount();
        // The points path applies only to a SALARYCOUNT table with flag 1 and a non-null, non-zero
        // amount; otherwise existing amounts are kept.
        boolean bySalaryCount = base.getType() == SalaryStandardTypeEnum.SALARYCOUNT && base.getIsUseSalaryCount() == 1
            && countAmount != null && countAmount.signum() != 0;
        Map<Long, SalaryStdItemEntity> items = new HashMap<>();
        // Items keyed by salary item id; for a repeated id the later item wins.
        data.getItemEntities().forEach(i -> items.put(i.getSalaryItemId(), i));
        for (SalaryStdDataEntity d : data.getStdDataEntities()) {
            SalaryStdItemEntity item = items.get(d.getItemId());
            // A cell needs points, a known item and the item's own flag at 1, e.g. 120 points ×
            // 15.5 gives 1860.0 before rounding.
            if (bySalaryCount && d.getSalaryCount() != null && item != null && item.getItemIsUseSalaryCount() == 1) {
                d.setAmount(d.getSalaryCount().multiply(countAmount));
            }
        }
        // Boolean.TRUE.equals means a missing or non-Boolean flag skips the totals.
        if (Boolean.TRUE.equals(params.get("isNeedCalcFixedRation"))) {
            calcTotals(data.getStdDataEntities(), items);
        }
        resetPrecision(data);
    }

    /** The total items take the sum of the other standard items on the same grade and rank. */
    private static void calcTotals(List<SalaryStdDataEntity> datas, Map<Long, SalaryStdItemEntity> items) {
        // Each total cell scans every cell, so the work grows with the square of the cell count.
        for (SalaryStdDataEntity total : datas) {
            if (!isTotal(total.getItemId())) {
                continue;
            }
            BigDecimal sum = BigDecimal.ZERO;
            for (SalaryStdDataEntity d : datas) {
                SalaryStdItemEntity item = items.get(d.getItemId());
                // Totals are left out so one total does not add another; cells with a null amount
                // are skipped, and a total with no match becomes zero rather than null.
                if (!isTotal(d.getItemId()) && item != null && item.getItemLabel() == SalaryItemLabelEnum.STANDARD
                    && d.getAmount() != null && d.getGradeId().equals(total.getGradeId())
                    && rank(d).equals(rank(total))) {
                    sum = sum.add(d.getAmount());
                }
            }
            total.setAmount(sum);
        }
    }

    private static boolean isTotal(Long itemId) {
        return itemId != null && (itemId == SalaryStandardConstants.S_ITEM_TOTAL || itemId == SalaryStandardConstants.S_ITEM_FIXEDSALARYTOTAL);
    }

    private static Long rank(SalaryStdDataEntity d) {
        return d.getRankId() == null ? 0L : d.getRankId();
    }

    /** Salary points times the salary-point amount, rounded to the precision; null when either is missing. */
    public static BigDecimal doCalcValueBySalaryCount(BigDecimal salaryCount, BigDecimal salaryCountAmount, int precision) {
        if (salaryCount == null || salaryCountAmount == null) {
            return null;
        }
        return salaryCount.multiply(salaryCountAmount).setScale(precision, HCDMConstants.ROUNDING_MODE);
    }
}
