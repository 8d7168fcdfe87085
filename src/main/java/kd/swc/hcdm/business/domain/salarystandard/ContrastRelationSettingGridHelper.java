/*
 * Keeps the step-three contrast relation grid and the main page's contrastsumdata entry in step.
 * Rows are matched by row index: getOrCreateParentRowWithIdx finds or adds the main row, and the
 * update methods write property values and ranges into it as JSON strings. saveParentEntryChange
 * is the common finish: it turns each stored grade/rank range into range codes, rebuilds the main
 * page's cached entry data and refreshes the entry, so it must run after the main rows change.
 * createEntryApForSettingForm and registerPropertyForSettingForm must get the same property list
 * so that columns and properties share keys. setFormDataForSettingForm then fills the grid from
 * the contrast rows.
 */
package kd.swc.hcdm.business.domain.salarystandard;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IFormView;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.sdk.swc.hcdm.common.dto.stdtab.ContrastPropEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.ContrastRowDataEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.GradeRankValue;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryGradeEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryRankEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStandardBaseEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.match.GradeRankRangeRunTimeBean;
import kd.sdk.swc.hcdm.common.enums.SalaryStdGridDisplayTypeEnum;
import kd.swc.hcdm.business.domain.salarystandard.helper.GradeRankHelper;
import kd.swc.hcdm.common.constants.SalaryStandardConstants;
import kd.swc.hcdm.common.entity.salarystandard.DynamicCommonFieldIdGenerationParam;
import kd.swc.hcdm.common.entity.salarystandard.DynamicFieldIdGenerationParamForTabular;

/**
 * 标准表第三步对照关系表格（每个对照行一行：各对照属性的取值、薪等薪档范围、查看详情与行号）与主页面分录
 * （contrastsumdata，行号为 sumrowindex）之间的同步
 */
public final class ContrastRelationSettingGridHelper {
    /**
     * Keys of the range, details and row index columns, generated once from the dgff prefix. The
     * layout, the row type, data filling and read-back all share them.
     */
    private static final String GRADE_RANK = new DynamicCommonFieldIdGenerationParam("dgff", "grade_rank").generateKey();
    private static final String LOOKUP = new DynamicCommonFieldIdGenerationParam("dgff", "lookup").generateKey();
    private static final String ROW_INDEX = new DynamicCommonFieldIdGenerationParam("dgff", "rowindex").generateKey();

    private ContrastRelationSettingGridHelper() {
    }

    /**
     * Writes the values and ranges of the contrast rows onto the rows of the main page with their row index,
     * adding rows as needed; with wholeList the rows given replace all rows.
     */
    public static void updateToParentEntry(List<ContrastRowDataEntity> rows, IFormView view, boolean wholeList,
        List<ContrastPropEntity> props) {
        // This is the live entry of the model, so clearing and adding rows here changes the main
        // page directly.
        DynamicObjectCollection entry = view.getModel().getEntryEntity("contrastsumdata");
        if (wholeList) {
            // With wholeList the entry is emptied first, so the given rows become the only ones;
            // otherwise rows not named keep their values.
            entry.clear();
        }
        for (ContrastRowDataEntity row : rows) {
            DynamicObject target = getOrCreateParentRowWithIdx(row.getRowIndex(), view);
            // Values and range cells are stored as JSON strings, the form that
            // EntityConverter.dynamicObjToContrastRowDataEntity reads back.
            target.set("contrastdata", JSON.toJSONString(row.getPropValues()));
            target.set("rangecode", JSON.toJSONString(row.getRangeCode()));
            if (row.getGradeRankRange() != null) {
                target.set("graderankrange", row.getGradeRankRange());
            } else {
                target.set("graderankrange", null);
            }
        }
        // saveParentEntryChange runs only when at least one row has a range that deserializes.
        // Otherwise the cache is left alone and only the entry is refreshed.
        if (rows.stream().anyMatch(r -> ContrastRowDataEntity.deserializeGradeRank(r.getGradeRankRange()) != null)) {
            // ranges given as codes: their cells are worked out and the page's snapshot kept up to date
            saveParentEntryChange(view);
        }
        view.updateView("contrastsumdata");
    }

    /** The main page's contrast row of the row index (sumrowindex), added when missing. */
    public static DynamicObject getOrCreateParentRowWithIdx(int rowIndex, IFormView parentView) {
        DynamicObjectCollection entry = parentView.getModel().getEntryEntity("contrastsumdata");
        // A distinct count below the size means some row indexes repeat, for example three new
        // rows all at 0; the rows are then addressed by position.
        if (entry.stream().map(r -> r.getInt("sumrowindex")).distinct().count() != entry.size()) {
            // rows not numbered yet: the index is the position
            while (entry.size() <= rowIndex) {
                entry.addNew().set("sumrowindex", entry.size() - 1);
            }
            return entry.get(rowIndex);
        }
        // When the numbers are unique, the row is found by its sumrowindex, not by its position,
        // so gaps left by deleted rows stay.
        for (DynamicObject row : entry) {
            if (row.getInt("sumrowindex") == rowIndex) {
                return row;
            }
        }
        // A missing index gets a new row at the end, so entry order can differ from index order.
        DynamicObject row = entry.addNew();
        row.set("sumrowindex", rowIndex);
        return row;
    }

    private static String propKey(Long propId) {
        // Key of a property's multi-basedata column in the tabular display, built from the
        // property config id. Filling the grid and reading it back both use it.
        return new DynamicFieldIdGenerationParamForTabular("dgdf", SalaryStdGridDisplayTypeEnum.TABULAR, "mulbasedatafield", propId).generateKey();
    }

    public static EntryAp createEntryApForSettingForm(EntityMetadata entityMetadata, SalaryStandardBaseEntity base,
        List<ContrastPropEntity> props) {
        EntryAp ap = new EntryAp();
        ap.setKey("entryentity");
        for (ContrastPropEntity prop : props) {
            ap.addColumn(propKey(prop.getPropConfigId()), prop.getName(), MulBasedataEdit.class);
        }
        ap.addColumn(GRADE_RANK, "薪等薪档范围", TextEdit.class);
        ap.addColumn(LOOKUP, "对应标准", TextEdit.class);
        // The row index column ties each grid row to its row on the main page.
        ap.addColumn(ROW_INDEX, "行号", FieldEdit.class, false);
        return ap;
    }

    public static void registerPropertyForSettingForm(SalaryStandardBaseEntity base, List<ContrastPropEntity> props, EntryType rowType) {
        for (ContrastPropEntity prop : props) {
            String key = propKey(prop.getPropConfigId());
            MulBasedataProp field = new MulBasedataProp();
            field.init(key, "mulbasedata", prop.getEntityNumber(), null, null);
            DynamicObjectType rows = new DynamicObjectType(key);
            // Each value row holds an id and a basedata reference to the property's entity.
            // setFormDataForSettingForm writes fbasedataid, and updateFieldValToParent reads
            // fbasedataid_id.
            rows.addProperty(SalaryStandardViewHelper.init(new FieldProp(), "id", "long", 0L));
            BasedataProp value = new BasedataProp();
            value.init("fbasedataid", "basedata", prop.getEntityNumber(), "FBASEDATAID", null);
            rows.addProperty(value);
            field.setItemType(rows);
            rowType.addProperty(field);
        }
        rowType.addProperty(SalaryStandardViewHelper.init(new TextProp(), GRADE_RANK, "text", ""));
        rowType.addProperty(SalaryStandardViewHelper.init(new TextProp(), LOOKUP, "text", ""));
        // The row index is an integer property defaulting to 0.
        rowType.addProperty(SalaryStandardViewHelper.init(new FieldProp(), ROW_INDEX, "integer", 0));
    }

    /** A grid row per contrast row: its values, its range text (or the empty placeholder) and the details link. */
    public static void setFormDataForSettingForm(DynamicObjectCollection rows, List<SalaryGradeEntity> grades,
        List<SalaryRankEntity> ranks, List<ContrastPropEntity> props, List<ContrastRowDataEntity> contrastRows,
        SalaryStandardBaseEntity base) {
        for (ContrastRowDataEntity contrastRow : contrastRows) {
            DynamicObject row = rows.addNew();
            // The row index is stored so that updateFieldValToParent can find the main row again.
            row.set(ROW_INDEX, contrastRow.getRowIndex());
            for (ContrastPropEntity prop : props) {
                DynamicObjectCollection values = row.getDynamicObjectCollection(propKey(prop.getPropConfigId()));
                // Values are looked up by the config id as a string, the key form of the JSON map,
                // and a property with no entry gets no values. Each id goes through its string
                // form, so ids parsed as Integer or Long both become Long.
                for (Object id : contrastRow.getPropValues().getOrDefault(String.valueOf(prop.getPropConfigId()), new ArrayList<>())) {
                    values.addNew().set("fbasedataid", Long.valueOf(String.valueOf(id)));
                }
            }
            String range = rangeText(contrastRow, grades, ranks, base);
            // An empty range text shows the placeholder and leaves the details link blank, so the
            // link appears only where a range exists.
            row.set(GRADE_RANK, range.isEmpty() ? SalaryStandardConstants.EMPTY_GR_DISPLAY() : range);
            row.set(LOOKUP, range.isEmpty() ? "" : "查看详情");
        }
    }

    private static String rangeText(ContrastRowDataEntity row, List<SalaryGradeEntity> grades, List<SalaryRankEntity> ranks,
        SalaryStandardBaseEntity base) {
        // A range that deserializes is named from its range codes; otherwise the stored cells are
        // named one by one.
        GradeRankRangeRunTimeBean bean = ContrastRowDataEntity.deserializeGradeRank(row.getGradeRankRange());
        List<SalaryRankEntity> stdRanks = GradeRankHelper.fetchStandardRank(ranks);
        if (bean != null) {
            // Only standard ranks count here, and with none the count passed is 1 rather than 0.
            // Whether the table uses salary ranks sets the last flag.
            return GradeRankHelper.getRangeNamesByRangeCode(bean.getRangeCodeArr(), stdRanks.isEmpty() ? 1 : stdRanks.size(),
                GradeRankHelper.getGradeIndexNameMap(grades), GradeRankHelper.getRankIndexNameMap(stdRanks), base.getIsUseSalaryRank() == 1);
        }
        List<String> names = new ArrayList<>();
        // Each cell gives the grade name followed by its rank name, and cells whose grade is not
        // found are skipped. For example, grade A with rank 1 and grade B with an unknown rank
        // give "A1、B".
        for (GradeRankValue cell : row.getRangeCode()) {
            grades.stream().filter(g -> g.getGradeId().equals(cell.getGradeId())).findFirst().ifPresent(g -> names.add(g.getName()
                + ranks.stream().filter(r -> r.getRankId().equals(cell.getRankId())).map(SalaryRankEntity::getName).findFirst().orElse("")));
        }
        return String.join("、", names);
    }

    /** Writes the values of a grid row to the main page's contrast row of its row index. */
    public static void updateFieldValToParent(DynamicObject gridRow, IFormView parentView, IFormView view, boolean refresh) {
        // The grid row's stored row index picks the main row, adding one if needed.
        DynamicObject target = getOrCreateParentRowWithIdx(gridRow.getInt(ROW_INDEX), parentView);
        Map<String, List<Object>> values = new LinkedHashMap<>();
        // Properties come from the main page's contrastps entry, and every property gets a key,
        // with an empty list when the grid row has no cell for it.
        for (ContrastPropEntity prop : EntityConverter.dynamicObjToContrastPropEntity(parentView.getModel().getEntryEntity("contrastps"))) {
            List<Object> ids = new ArrayList<>();
            DynamicObjectCollection cell = gridRow.getDynamicObjectCollection(propKey(prop.getPropConfigId()));
            if (cell != null) {
                cell.forEach(v -> ids.add(v.getLong("fbasedataid_id")));
            }
            values.put(String.valueOf(prop.getPropConfigId()), ids);
        }
        // Only contrastdata is rewritten here; the main row's range fields keep their values.
        target.set("contrastdata", JSON.toJSONString(values));
        if (refresh) {
            saveParentEntryChange(parentView);
        }
    }

    /**
     * Keeps the main page's contrast rows in step: the cells of each row's grade/rank range become its range
     * codes, the snapshot of the page is cached again and the entry shown anew.
     */
    public static void saveParentEntryChange(IFormView parentView) {
        DynamicObject data = parentView.getModel().getDataEntity(true);
        // The main page's grades and standard ranks are what turn a stored range code into
        // grade/rank cells.
        List<SalaryGradeEntity> grades = EntityConverter.dynamicObjToSalaryGradeEntity(data.getDynamicObjectCollection("gradeentry"), data.getLong("id"));
        List<SalaryRankEntity> ranks = GradeRankHelper.fetchStandardRank(EntityConverter.dynamicObjToSalaryRankEntity(
            data.getDynamicObjectCollection("rankentry"), data.getLong("id"), null));
        for (DynamicObject row : data.getDynamicObjectCollection("contrastsumdata")) {
            // Rows whose range does not deserialize keep their rangecode as it is.
            GradeRankRangeRunTimeBean bean = ContrastRowDataEntity.deserializeGradeRank(row.getString("graderankrange"));
            if (bean != null) {
                row.set("rangecode", JSON.toJSONString(GradeRankHelper.getCellsByRangeCode(bean.getRangeCodeArr(), grades, ranks)));
            }
        }
        // The previously cached entry supplies the view control and display parameters, replacing
        // the ones read from the model; with nothing cached, the model's values stand.
        kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStandardEntryData cached = SalaryStandardCacheHelper.getEntryData(parentView.getPageId());
        kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStandardEntryData entryData = EntityConverter.fetchEntityFromModel(data);
        if (cached != null) {
            entryData.setViewControlParam(cached.getViewControlParam());
            entryData.setDisplayParam(cached.getDisplayParam());
        }
        SalaryStandardCacheHelper.putEntryData(parentView.getPageId(), entryData);
        parentView.updateView("contrastsumdata");
    }

    /** Deletes the main page's contrast rows whose row index is not kept. */
    public static void deleteEntryRowByRowIndex(Set<Integer> keptRowIndexes, IFormView parentView, boolean refresh) {
        // A row stays only if its sumrowindex is in the set, so an empty set removes every row.
        parentView.getModel().getEntryEntity("contrastsumdata").removeIf(r -> !keptRowIndexes.contains(r.getInt("sumrowindex")));
        if (refresh) {
            saveParentEntryChange(parentView);
        }
    }

    /** The highest row index of the grid, -1 when it has no rows. */
    public static Integer getLastRowIndex(IFormView view, boolean refresh) {
        // Starting at -1 makes an empty grid give -1; for example, row indexes 0, 4 and 2 give 4.
        int last = -1;
        for (DynamicObject row : view.getModel().getEntryEntity("entryentity")) {
            last = Math.max(last, row.getInt(ROW_INDEX));
        }
        return last;
    }
}
