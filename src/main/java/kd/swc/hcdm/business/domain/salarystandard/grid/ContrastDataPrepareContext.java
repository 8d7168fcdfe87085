/*
 * Gathers the data a contrast grid page pages through: the standard-table data cached for the main
 * page, the grid's row type, and the query filter passed in as a JSON custom parameter.
 * getCombinations lazily expands each contrast row into one Combination per choice of one value
 * for every contrast property, keeps only the values the filter asks for, and attaches the row's
 * grade/rank cells sorted by grade and then rank index. The fetch helpers read combinations, grade
 * and rank lookups and cached value names from one shared context instance.
 */
package kd.swc.hcdm.business.domain.salarystandard.grid;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hcdm.common.dto.stdtab.ContrastPropEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.ContrastRowDataEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.GradeRankValue;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryGradeEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryRankEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStandardEntryData;
import kd.swc.hcdm.business.domain.salarystandard.SalaryStandardCacheHelper;
import kd.swc.hcdm.business.domain.salarystandard.SalaryStandardSerializationUtils;
import kd.swc.hcdm.common.entity.salarystandard.ContrastDataQueryParam;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 对比数据的准备：标准表（主页面缓存）、表格页面的查询条件与行类型，以及各对照行按对照属性取值展开的组合
 * （笛卡尔积，查询条件之外的取值不参与）与其薪等薪档范围
 */
public class ContrastDataPrepareContext {
    private final SalaryStandardEntryData stdData;
    private final DynamicObjectType rowType;
    private final ContrastDataQueryParam filter;
    /**
     * Caches value names under the entity number, "#" and the value, so each base-data record is
     * queried at most once per context.
     */
    private final Map<String, String> names = new HashMap<>();
    /**
     * Built on the first getCombinations call and returned unchanged by every later call.
     */
    private List<Combination> combinations;

    public ContrastDataPrepareContext(IFormView mainView, IFormView gridView, String gridType) {
        // Without a main view there is no table data, and getCombinations then returns an empty
        // list.
        this.stdData = mainView == null ? null : SalaryStandardCacheHelper.getEntryData(mainView.getPageId());
        this.rowType = gridView == null ? null : gridView.getModel().getDataEntityType().getProperty("entryentity").getItemType();
        Object param = gridView == null ? null : gridView.getFormShowParameter().getCustomParam("contrastFilterParam");
        this.filter = (ContrastDataQueryParam) SalaryStandardSerializationUtils.fromJsonString((String) param, ContrastDataQueryParam.class);
    }

    public SalaryStandardEntryData getStdData() {
        return stdData;
    }

    public DynamicObjectType getRowType() {
        return rowType;
    }

    /** One value per contrast property (null when the row has none) and the grade/rank cells of the row, in table order. */
    public static final class Combination {
        private final List<Object> values;
        private final List<GradeRankValue> cells;

        Combination(List<Object> values, List<GradeRankValue> cells) {
            this.values = values;
            this.cells = cells;
        }

        public List<Object> getValues() {
            return values;
        }

        public List<GradeRankValue> getCells() {
            return cells;
        }
    }

    public List<Combination> getCombinations() {
        if (combinations == null) {
            combinations = new ArrayList<>();
            if (stdData != null) {
                for (ContrastRowDataEntity row : stdData.getContrastRowEntities()) {
                    List<GradeRankValue> cells = sortedCells(row.getRangeCode());
                    // A row whose range holds no cell with a known grade produces no combinations
                    // at all.
                    if (!cells.isEmpty()) {
                        expand(row, 0, new ArrayList<>(), cells);
                    }
                }
            }
        }
        return combinations;
    }

    /**
     * Works depth-first over the contrast properties, with chosen holding one value for each
     * property handled so far; a copy is taken once every property has a value. For example,
     * values [A, B] for the first property and [X] for the second give [A, X] and [B, X], and both
     * share the same cells list.
     */
    private void expand(ContrastRowDataEntity row, int propIndex, List<Object> chosen, List<GradeRankValue> cells) {
        List<ContrastPropEntity> props = stdData.getContrastPropEntities();
        if (propIndex == props.size()) {
            combinations.add(new Combination(new ArrayList<>(chosen), cells));
            return;
        }
        Long propId = props.get(propIndex).getPropConfigId();
        List<Object> values = new ArrayList<>(row.getPropValues().getOrDefault(String.valueOf(propId), new ArrayList<>()));
        List<Long> wanted = filter == null ? null : filter.getPropValues().get(propId);
        // A non-empty filter for the property drops the row's values that are not in it; if none
        // survive, the whole branch for this row is pruned rather than filled with null.
        if (wanted != null && !wanted.isEmpty()) {
            // Values are compared through their string form parsed as Long, so a value that is not
            // numeric throws NumberFormatException here.
            values.removeIf(v -> !wanted.contains(Long.valueOf(String.valueOf(v))));
            if (values.isEmpty()) {
                return;
            }
        }
        // When no filter applies and the property has no values, the row still yields one
        // combination with null in that slot, which valueName later shows as empty text.
        if (values.isEmpty()) {
            values.add(null);
        }
        for (Object v : values) {
            chosen.add(v);
            expand(row, propIndex + 1, chosen, cells);
            // Backtracks so the same list can be reused for the next value of this property.
            chosen.remove(chosen.size() - 1);
        }
    }

    private List<GradeRankValue> sortedCells(List<GradeRankValue> cells) {
        List<GradeRankValue> sorted = new ArrayList<>(cells);
        // Drops cells whose grade is no longer in the table, which also keeps the comparator below
        // from dereferencing a null grade.
        sorted.removeIf(c -> grade(c.getGradeId()) == null);
        sorted.sort(Comparator.comparingInt((GradeRankValue c) -> grade(c.getGradeId()).getIndex())
            .thenComparingInt(c -> rank(c.getRankId()) == null ? 0 : rank(c.getRankId()).getIndex()));
        return sorted;
    }

    public SalaryGradeEntity grade(Long gradeId) {
        // Linear search that returns null when the table has no such grade.
        return stdData.getGradeEntities().stream().filter(g -> g.getGradeId().equals(gradeId)).findFirst().orElse(null);
    }

    public SalaryRankEntity rank(Long rankId) {
        return rankId == null ? null : stdData.getRankEntities().stream().filter(r -> r.getRankId().equals(rankId)).findFirst().orElse(null);
    }

    /** The name of a contrast value, read from the base data of its property. */
    public String valueName(int propIndex, Object value) {
        if (value == null) {
            return "";
        }
        String entity = stdData.getContrastPropEntities().get(propIndex).getEntityNumber();
        return names.computeIfAbsent(entity + "#" + value, k -> {
            // With no entity number there is no base data to read, so the raw value is shown, as
            // it is when no record matches the id.
            DynamicObject o = entity == null ? null
                : new SWCDataServiceHelper(entity).queryOne(new QFilter[] {new QFilter("id", "=", Long.valueOf(String.valueOf(value)))});
            return o == null ? String.valueOf(value) : o.getString("name");
        });
    }

    /** The field of a contrast property's column. */
    public static String propKey(Long propId) {
        // Gives the column key that the grid layout, the registered row property and the row
        // values written by the fetch helpers all share.
        return "dgff_text_p" + propId;
    }
}
