/*
 * Builds the validator trees for designing a salary standard table and for its contrast data. The
 * two next-step trees each start from a must-input tree and append a warning check, so the error
 * check is added before the warning check; getValidatorTreeForCal builds its own two checks. Each
 * check is a static function from the entry data to a ValidateResult. It returns ok when it finds
 * nothing, or one result holding every message it found, so one missing part does not hide the
 * others reported by the same check.
 */
package kd.swc.hcdm.business.domain.salarystandard;

import kd.sdk.swc.hcdm.common.dto.stdtab.ContrastRowDataEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.ContrastPropEntity;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.ErrorLevel;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryGradeEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryRankEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStandardBaseEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStandardEntryData;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStdDataEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStdItemEntity;
import kd.sdk.swc.hcdm.common.enums.SalaryItemLabelEnum;
import kd.sdk.swc.hcdm.common.enums.SalaryRankLabelEnum;
import kd.sdk.swc.hcdm.common.enums.SalaryStandardTypeEnum;
import kd.swc.hcdm.business.domain.salarystandard.validator.bean.ValidateContext;
import kd.swc.hcdm.business.domain.salarystandard.validator.bean.ValidateResult;
import kd.swc.hcdm.business.domain.salarystandard.validator.bean.ValidatorTree;

/**
 * 标准表第二步（设计标准表）的校验树
 */
public final class StdValidatorHelper {
    /**
     * Resource project passed to every ResManager.loadKDString call below.
     */
    private static final String PROJECT = "swc-hcdm-business";

    private StdValidatorHelper() {
    }

    /** Items, grades, ranks (when used) and the salary-count amount (when used) must be set. */
    public static ValidatorTree getMustInputValidatorTreeForDesign(ValidateContext<SalaryStandardEntryData> context) {
        return new ValidatorTree().add(StdValidatorHelper::mustInput);
    }

    /** The must-input checks, then a warning for every item whose table has cells without an amount. */
    public static ValidatorTree getToNextValidatorTreeForDesign(ValidateContext<SalaryStandardEntryData> context,
        SalaryStandardEntryData data) {
        return getMustInputValidatorTreeForDesign(context).add(StdValidatorHelper::emptyAmounts);
    }

    /** A table needs items and grades to be calculated; a salary-count table without its amount only warns. */
    public static ValidatorTree getValidatorTreeForCal(ValidateContext<SalaryStandardEntryData> context) {
        // The first check is fatal when the item or grade list is empty and accepts items of any
        // label, unlike mustInput, which needs a STANDARD item; the second check only warns about
        // the salary-point amount.
        return new ValidatorTree().add(data -> data.getItemEntities().isEmpty() || data.getGradeEntities().isEmpty()
            ? fail(ErrorLevel.FatalError, ResManager.loadKDString("请先设置定调薪项目和薪等。", "StdValidatorHelper_0", PROJECT))
            : ok()).add(data -> usesSalaryCount(data.getStdBaseEntity()) && isEmpty(data.getStdBaseEntity())
            ? fail(ErrorLevel.Warning, ResManager.loadKDString("薪点值未填写。", "StdValidatorHelper_1", PROJECT)) : ok());
    }

    /**
     * Gathers up to four messages into one Error result, e.g. no standard item and no grades give
     * two messages in a single result.
     */
    private static ValidateResult mustInput(SalaryStandardEntryData data) {
        List<String> errors = new ArrayList<>(4);
        SalaryStandardBaseEntity base = data.getStdBaseEntity();
        // Only items labelled STANDARD count, so a table with only items of other labels still
        // fails.
        if (data.getItemEntities().stream().noneMatch(i -> i.getItemLabel() == SalaryItemLabelEnum.STANDARD)) {
            errors.add(ResManager.loadKDString("请设置定调薪项目。", "StdValidatorHelper_2", PROJECT));
        }
        if (data.getGradeEntities().isEmpty()) {
            errors.add(ResManager.loadKDString("请设置薪等。", "StdValidatorHelper_3", PROJECT));
        }
        // BROADBAND tables need ranks even when the rank flag is not 1, and only STANDARD-labelled
        // ranks satisfy the rule.
        if ((base.getIsUseSalaryRank() == 1 || base.getType() == SalaryStandardTypeEnum.BROADBAND)
            && data.getRankEntities().stream().noneMatch(r -> r.getRankLabel() == SalaryRankLabelEnum.STANDARD)) {
            errors.add(ResManager.loadKDString("请设置薪档。", "StdValidatorHelper_4", PROJECT));
        }
        // A zero amount is treated like a null one, through isEmpty.
        if (usesSalaryCount(base) && isEmpty(base)) {
            errors.add(ResManager.loadKDString("请填写薪点值。", "StdValidatorHelper_5", PROJECT));
        }
        return errors.isEmpty() ? ok() : new ValidateResult(false, ErrorLevel.Error, errors);
    }

    /**
     * Collects the keys of every cell that has an amount, then checks each item against each grade
     * and each of the item's ranks, giving at most one warning per item.
     */
    private static ValidateResult emptyAmounts(SalaryStandardEntryData data) {
        Set<String> filled = new HashSet<>();
        for (SalaryStdDataEntity d : data.getStdDataEntities()) {
            if (d.getAmount() != null) {
                // Key is item_grade_rank with a null rank taken as 0, e.g. item 5, grade 7, no
                // rank gives "5_7_0"; it must match the key built in the inner loop below.
                filled.add(d.getItemId() + "_" + d.getGradeId() + "_" + (d.getRankId() == null ? 0L : d.getRankId()));
            }
        }
        List<String> warnings = new ArrayList<>(4);
        for (SalaryStdItemEntity item : data.getItemEntities()) {
            List<Long> ranks = new ArrayList<>(10);
            // An item using ranks takes the STANDARD ranks, limited to its chosen rank ids unless
            // that list is empty, in which case it takes them all.
            if (item.getItemIsUseSalaryRank() == 1) {
                for (SalaryRankEntity r : data.getRankEntities()) {
                    if (r.getRankLabel() == SalaryRankLabelEnum.STANDARD && (item.getItemUseStandardRankIds().isEmpty()
                        || item.getItemUseStandardRankIds().contains(r.getRankId()))) {
                        ranks.add(r.getRankId());
                    }
                }
            }
            // Items without ranks, or with no matching rank, are checked against rank 0 only,
            // matching the null-rank key.
            if (ranks.isEmpty()) {
                ranks.add(0L);
            }
            boolean missing = false;
            for (SalaryGradeEntity g : data.getGradeEntities()) {
                for (Long r : ranks) {
                    // The loop does not stop at the first gap; e.g. 2 grades and 3 ranks check 6
                    // keys, and any gap gives the single warning.
                    missing |= !filled.contains(item.getSalaryItemId() + "_" + g.getGradeId() + "_" + r);
                }
            }
            if (missing) {
                warnings.add(ResManager.loadKDString("“{0}”的标准表有未填写的金额。", "StdValidatorHelper_6", PROJECT, item.getName()));
            }
        }
        return warnings.isEmpty() ? ok() : new ValidateResult(false, ErrorLevel.Warning, warnings);
    }

    private static boolean usesSalaryCount(SalaryStandardBaseEntity base) {
        // True only for a SALARYCOUNT table whose salary-count flag is 1.
        return base.getType() == SalaryStandardTypeEnum.SALARYCOUNT && base.getIsUseSalaryCount() == 1;
    }

    private static boolean isEmpty(SalaryStandardBaseEntity base) {
        // signum is used so 0, 0.00 and other zero scales all count as empty.
        return base.getSalaryCountAmount() == null || base.getSalaryCountAmount().signum() == 0;
    }

    private static ValidateResult ok() {
        // A passing result carries a null level and an empty message list.
        return new ValidateResult(true, null, Collections.emptyList());
    }

    private static ValidateResult fail(ErrorLevel level, String msg) {
        List<String> errors = new ArrayList<>(1);
        errors.add(msg);
        return new ValidateResult(false, level, errors);
    }

    /** Every contrast row that holds values needs a grade/rank range. */
    public static ValidatorTree getMustValidatorTreeForContrast(ValidateContext<SalaryStandardEntryData> context) {
        return new ValidatorTree().add(StdValidatorHelper::contrastRanges);
    }

    /** The must checks, then a warning for contrast properties without rows and rows with an empty property. */
    public static ValidatorTree getValidatorTreeForContrast(ValidateContext<SalaryStandardEntryData> context) {
        return getMustValidatorTreeForContrast(context).add(StdValidatorHelper::emptyContrastValues);
    }

    /**
     * A row needs a range only when at least one of its value lists is non-empty; the message
     * shows rowIndex + 1.
     */
    private static ValidateResult contrastRanges(SalaryStandardEntryData data) {
        List<String> errors = new ArrayList<>(4);
        for (ContrastRowDataEntity row : data.getContrastRowEntities()) {
            if (row.getPropValues().values().stream().anyMatch(v -> !v.isEmpty()) && row.getRangeCode().isEmpty()) {
                errors.add(ResManager.loadKDString("对照数据第{0}行未设置薪等薪档范围。", "StdValidatorHelper_7", PROJECT, row.getRowIndex() + 1));
            }
        }
        return errors.isEmpty() ? ok() : new ValidateResult(false, ErrorLevel.Error, errors);
    }

    private static ValidateResult emptyContrastValues(SalaryStandardEntryData data) {
        List<String> warnings = new ArrayList<>(4);
        // Properties without any row give one warning, and the row loop below then adds nothing.
        if (!data.getContrastPropEntities().isEmpty() && data.getContrastRowEntities().isEmpty()) {
            warnings.add(ResManager.loadKDString("未设置对照数据。", "StdValidatorHelper_8", PROJECT));
        }
        for (ContrastRowDataEntity row : data.getContrastRowEntities()) {
            for (ContrastPropEntity prop : data.getContrastPropEntities()) {
                // Values are keyed by the string form of the config id; a missing key and an empty
                // list both warn, once per row and property.
                List<Object> values = row.getPropValues().get(String.valueOf(prop.getPropConfigId()));
                if (values == null || values.isEmpty()) {
                    warnings.add(ResManager.loadKDString("对照数据第{0}行“{1}”未填写。", "StdValidatorHelper_9", PROJECT,
                        row.getRowIndex() + 1, prop.getName()));
                }
            }
        }
        return warnings.isEmpty() ? ok() : new ValidateResult(false, ErrorLevel.Warning, warnings);
    }
}
