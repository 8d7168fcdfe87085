/*
 * Lays out and fills the contrast cross table. createEntryApForGrid and registerPropertyForGrid
 * declare the same columns in the same order (one text column per contrast property, then the
 * grade name, then the item/rank groups), so the row type has every key that a row sets.
 * getFormDataForGrid walks the combinations of a ContrastDataPrepareContext and splits each one
 * into one row per grade among its cells; getMaxTotalRow counts rows the same way, so its total
 * matches the indexes that are paged over.
 */
package kd.swc.hcdm.business.domain.salarystandard.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IFormView;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.sdk.swc.hcdm.common.dto.stdtab.ContrastPropEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.GradeRankValue;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStandardSmallEntryData;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStdDataEntity;
import kd.swc.hcdm.business.domain.salarystandard.SalaryStandardViewHelper;
import kd.swc.hcdm.business.domain.salarystandard.grid.ContrastDataPrepareContext;
import kd.swc.hcdm.common.entity.salarystandard.DynamicFieldIdGenerationParamForGroup;

/**
 * 对比交叉表（每行一个对照取值组合在一个薪等上，列为各项目各薪档的薪点与金额）的布局与分页取数
 */
public final class CartesianFetchDataForGridHelper {

    private CartesianFetchDataForGridHelper() {
    }

    public static EntryAp createEntryApForGrid(EntityMetadata entityMetadata, SalaryStandardSmallEntryData stdData) {
        EntryAp ap = new EntryAp();
        ap.setKey("entryentity");
        // Columns follow the order of the contrast properties, which is also the order of each
        // combination's values.
        for (ContrastPropEntity prop : stdData.getContrastPropEntities()) {
            ap.addColumn(ContrastDataPrepareContext.propKey(prop.getPropConfigId()), prop.getName(), TextEdit.class);
        }
        ap.addColumn(SalaryStandardViewHelper.GRADE_NAME, "薪等", TextEdit.class);
        SalaryStandardViewHelper.addGroupColumns(ap, stdData);
        return ap;
    }

    public static void registerPropertyForGrid(SalaryStandardSmallEntryData stdData, EntryType rowType) {
        for (ContrastPropEntity prop : stdData.getContrastPropEntities()) {
            rowType.addProperty(SalaryStandardViewHelper.init(new TextProp(), ContrastDataPrepareContext.propKey(prop.getPropConfigId()), "text", ""));
        }
        rowType.addProperty(SalaryStandardViewHelper.init(new TextProp(), SalaryStandardViewHelper.GRADE_NAME, "text", ""));
        SalaryStandardViewHelper.registerGroupProperties(rowType, stdData);
    }

    /** The rows from start (inclusive) to end (exclusive): per combination, a row per grade of its range. */
    public static DynamicObject[] getFormDataForGrid(int startIndex, int endIndex, ContrastDataPrepareContext context) {
        // Rows are numbered across all combinations, and only those with an index in [start, end)
        // are built. For example, combinations with 3 and 2 grades get indexes 0 to 4, and start
        // 2, end 4 returns the third grade of the first combination and the first grade of the
        // second.
        List<DynamicObject> rows = new ArrayList<>();
        int index = 0;
        for (ContrastDataPrepareContext.Combination combination : context.getCombinations()) {
            for (Map.Entry<Long, List<GradeRankValue>> grade : byGrade(combination).entrySet()) {
                // Every combination is still walked to keep the count, even after end has been
                // passed.
                if (index >= startIndex && index < endIndex) {
                    rows.add(row(context, combination, grade.getKey(), grade.getValue()));
                }
                index++;
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    /**
     * Groups cells by grade id in first-seen order, which is grade-index order because the context
     * has already sorted the cells.
     */
    private static Map<Long, List<GradeRankValue>> byGrade(ContrastDataPrepareContext.Combination combination) {
        Map<Long, List<GradeRankValue>> grades = new LinkedHashMap<>();
        combination.getCells().forEach(c -> grades.computeIfAbsent(c.getGradeId(), k -> new ArrayList<>()).add(c));
        return grades;
    }

    private static DynamicObject row(ContrastDataPrepareContext context, ContrastDataPrepareContext.Combination combination,
        Long gradeId, List<GradeRankValue> cells) {
        DynamicObject row = new DynamicObject(context.getRowType());
        List<Object> values = combination.getValues();
        for (int i = 0; i < values.size(); i++) {
            row.set(ContrastDataPrepareContext.propKey(context.getStdData().getContrastPropEntities().get(i).getPropConfigId()),
                context.valueName(i, values.get(i)));
        }
        // The lookup finds the grade, because the context dropped cells whose grade is unknown.
        row.set(SalaryStandardViewHelper.GRADE_NAME, context.grade(gradeId).getName());
        for (SalaryStdDataEntity d : context.getStdData().getStdDataEntities()) {
            // A missing rank counts as 0 on both the data and the cell side, so grade-only data
            // matches grade-only cells.
            long rankId = d.getRankId() == null ? 0L : d.getRankId();
            // Skips data for other grades and data on ranks absent from this row's cells, so
            // values appear only inside the combination's range.
            if (!gradeId.equals(d.getGradeId()) || cells.stream().noneMatch(c -> (c.getRankId() == null ? 0L : c.getRankId()) == rankId)) {
                continue;
            }
            set(row, new DynamicFieldIdGenerationParamForGroup("dgdf", d.getItemId(), rankId, DynamicFieldIdGenerationParamForGroup.AMOUNT).generateKey(), d.getAmount());
            set(row, new DynamicFieldIdGenerationParamForGroup("dgdf", d.getItemId(), rankId, DynamicFieldIdGenerationParamForGroup.SALARY_COUNT).generateKey(), d.getSalaryCount());
        }
        // Brings the amounts to the currency's precision after every cell of the row has been set.
        SalaryStandardViewHelper.fixAmtPrecision(row, context.getStdData().getStdBaseEntity().getCurrencyEntity().getAmtPrecision());
        return row;
    }

    /**
     * Writes only when the row type has the key, so data for an item or rank without a laid-out
     * column is left out.
     */
    private static void set(DynamicObject row, String key, Object value) {
        if (row.getDynamicObjectType().getProperty(key) != null) {
            row.set(key, value);
        }
    }

    /** The number of rows of the cross table the grid page shows for the main page. */
    public static int getMaxTotalRow(IFormView view, String mainPageId, String gridViewPageId) {
        ContrastDataPrepareContext context = new ContrastDataPrepareContext(view.getView(mainPageId), view.getView(gridViewPageId), "hcdm_salstdcontrastview");
        // Sums the distinct grades of each combination, which is the number of rows
        // getFormDataForGrid can index.
        return context.getCombinations().stream().mapToInt(c -> byGrade(c).size()).sum();
    }
}
