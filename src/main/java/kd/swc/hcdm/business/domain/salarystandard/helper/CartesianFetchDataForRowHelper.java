/*
 * Fills the flat contrast list page by page. Each combination of a ContrastDataPrepareContext
 * yields one row per grade/rank cell, holding the property value names, the grade and rank names,
 * and one value per item. getMaxTotalRow counts cells the same way, so the total and the paging
 * indexes agree.
 */
package kd.swc.hcdm.business.domain.salarystandard.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.sdk.swc.hcdm.common.dto.stdtab.GradeRankValue;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryRankEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStdDataEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStdItemEntity;
import kd.swc.hcdm.business.domain.salarystandard.ContrastGridViewHelper;
import kd.swc.hcdm.business.domain.salarystandard.SalaryStandardViewHelper;
import kd.swc.hcdm.business.domain.salarystandard.grid.ContrastDataPrepareContext;
import kd.swc.hcdm.common.constants.HCDMConstants;

/**
 * 对比列表（每行一个对照取值组合在一个薪等薪档上的各项目金额）的分页取数
 */
public final class CartesianFetchDataForRowHelper {

    private CartesianFetchDataForRowHelper() {
    }

    /** The rows from start (inclusive) to end (exclusive). */
    public static DynamicObject[] getFormDataForGrid(int startIndex, int endIndex, ContrastDataPrepareContext context) {
        List<DynamicObject> rows = new ArrayList<>();
        // Indexes run over every cell of every combination in order, and rows are built only for
        // indexes in [start, end).
        int index = 0;
        for (ContrastDataPrepareContext.Combination combination : context.getCombinations()) {
            for (GradeRankValue cell : combination.getCells()) {
                if (index >= startIndex && index < endIndex) {
                    rows.add(row(context, combination, cell));
                }
                index++;
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    private static DynamicObject row(ContrastDataPrepareContext context, ContrastDataPrepareContext.Combination combination, GradeRankValue cell) {
        DynamicObject row = new DynamicObject(context.getRowType());
        List<Object> values = combination.getValues();
        for (int i = 0; i < values.size(); i++) {
            row.set(ContrastDataPrepareContext.propKey(context.getStdData().getContrastPropEntities().get(i).getPropConfigId()),
                context.valueName(i, values.get(i)));
        }
        row.set(ContrastGridViewHelper.GRADE, context.grade(cell.getGradeId()).getName());
        SalaryRankEntity rank = context.rank(cell.getRankId());
        // Grade-only cells, and cells whose rank the table does not list, show an empty rank name.
        row.set(ContrastGridViewHelper.RANK, rank == null ? "" : rank.getName());
        int scale = context.getStdData().getStdBaseEntity().getCurrencyEntity().getAmtPrecision();
        // A missing rank counts as 0 on both the cell and the data side.
        long rankId = cell.getRankId() == null ? 0L : cell.getRankId();
        // When the table holds only salary counts, the count is shown and no amount is needed.
        // Otherwise data without an amount is skipped, and amounts are rounded to the currency
        // precision with the shared rounding mode.
        boolean onlyCount = SalaryStandardViewHelper.onlySalaryCount(context.getStdData());
        for (SalaryStdItemEntity item : ContrastGridViewHelper.items(context.getStdData())) {
            for (SalaryStdDataEntity d : context.getStdData().getStdDataEntities()) {
                // Data is matched by item, grade and rank; when several entries match, the value
                // written last stays in the row.
                if (item.getSalaryItemId().equals(d.getItemId()) && cell.getGradeId().equals(d.getGradeId())
                    && rankId == (d.getRankId() == null ? 0L : d.getRankId()) && (onlyCount || d.getAmount() != null)) {
                    row.set(ContrastGridViewHelper.valueKey(context.getStdData(), item.getSalaryItemId()),
                        onlyCount ? d.getSalaryCount() : d.getAmount().setScale(scale, HCDMConstants.ROUNDING_MODE));
                }
            }
        }
        return row;
    }

    /** The number of rows of the list the grid page shows for the main page. */
    public static int getMaxTotalRow(IFormView view, String mainPageId, String gridViewPageId) {
        ContrastDataPrepareContext context = new ContrastDataPrepareContext(view.getView(mainPageId), view.getView(gridViewPageId), "hcdm_contrastgrid");
        return context.getCombinations().stream().mapToInt(c -> c.getCells().size()).sum();
    }

}
