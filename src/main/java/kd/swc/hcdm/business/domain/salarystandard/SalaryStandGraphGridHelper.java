/*
 * Builds the contrast-data grid in three steps that must agree on column keys.
 * createEntryApForConstrastForm lays out the columns, registerPropertyForConstrastForm adds a
 * matching text field for each column to the row type, and setFormDataForConstrastForm fills the
 * rows. Each property column is keyed by ContrastDataPrepareContext.propKey of its config id, and
 * the range column by RANGE. Rows can be filtered by the selected value ids of each property. Each
 * stored value id is resolved to a display name by querying that property's own entity.
 */
package kd.swc.hcdm.business.domain.salarystandard;

import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.TextProp;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hcdm.common.dto.stdtab.ContrastPropEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.ContrastRowDataEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.GradeRankValue;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryGradeEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryRankEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStandardBaseEntity;
import kd.swc.hcdm.business.domain.salarystandard.grid.ContrastDataPrepareContext;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 对照数据的蓝图视图：每个对照行一行，每个对照属性一列（取值名称），另有薪等薪档范围一列
 */
public final class SalaryStandGraphGridHelper {
    /**
     * The range column's key, shared by the layout, the row-type field and the data fill; all
     * three must use the same value.
     */
    public static final String RANGE = "dgff_text_graderank";

    private SalaryStandGraphGridHelper() {
    }

    public static EntryAp createEntryApForConstrastForm(EntityMetadata entityMetadata, List<ContrastPropEntity> props) {
        EntryAp ap = new EntryAp();
        ap.setKey("entryentity");
        for (ContrastPropEntity prop : props) {
            // Property columns follow the order of the props list, and the range column is always
            // added last.
            ap.addColumn(ContrastDataPrepareContext.propKey(prop.getPropConfigId()), prop.getName(), TextEdit.class);
        }
        ap.addColumn(RANGE, "薪等薪档范围", TextEdit.class);
        return ap;
    }

    public static void registerPropertyForConstrastForm(List<ContrastPropEntity> props, EntryType rowType) {
        for (ContrastPropEntity prop : props) {
            // Every property field is text, even for base data, because its cell holds the joined
            // names rather than the ids.
            rowType.addProperty(SalaryStandardViewHelper.init(new TextProp(), ContrastDataPrepareContext.propKey(prop.getPropConfigId()), "text", ""));
        }
        rowType.addProperty(SalaryStandardViewHelper.init(new TextProp(), RANGE, "text", ""));
    }

    /** A row per contrast row that holds a selected value of every filtered property. */
    public static void setFormDataForConstrastForm(DynamicObjectCollection rows, List<SalaryGradeEntity> grades,
        List<SalaryRankEntity> ranks, List<ContrastPropEntity> props, List<ContrastRowDataEntity> contrastRows,
        Map<Long, List<Long>> filter, SalaryStandardBaseEntity base) {
        for (ContrastRowDataEntity contrastRow : contrastRows) {
            // A null filter shows every contrast row; otherwise a row is kept only when matches
            // accepts it.
            if (filter != null && !matches(contrastRow, filter)) {
                continue;
            }
            DynamicObject row = rows.addNew();
            for (ContrastPropEntity prop : props) {
                StringJoiner names = new StringJoiner("、");
                // The values are keyed by the config id as a string. A property with no entry
                // gives an empty cell.
                for (Object v : contrastRow.getPropValues().getOrDefault(String.valueOf(prop.getPropConfigId()), List.of())) {
                    // There is one query per value. Going through String lets a Long, an Integer
                    // or a numeric string all become a Long id; any non-numeric value throws
                    // NumberFormatException.
                    DynamicObject o = new SWCDataServiceHelper(prop.getEntityNumber()).queryOne(new QFilter[] {new QFilter("id", "=", Long.valueOf(String.valueOf(v)))});
                    // If the id is not found, the raw id is shown instead. For example, values 101
                    // and 102 with names A and B give "A、B".
                    names.add(o == null ? String.valueOf(v) : o.getString("name"));
                }
                row.set(ContrastDataPrepareContext.propKey(prop.getPropConfigId()), names.toString());
            }
            StringJoiner range = new StringJoiner("、");
            for (GradeRankValue cell : contrastRow.getRangeCode()) {
                // A grade or rank id that is not found contributes "", and the two names are
                // concatenated with no separator. For example, grade "G1" and rank "R2" give
                // "G1R2"; several cells are joined with "、".
                String grade = grades.stream().filter(g -> g.getGradeId().equals(cell.getGradeId())).map(SalaryGradeEntity::getName).findFirst().orElse("");
                String rank = ranks.stream().filter(r -> r.getRankId().equals(cell.getRankId())).map(SalaryRankEntity::getName).findFirst().orElse("");
                range.add(grade + rank);
            }
            row.set(RANGE, range.toString());
        }
    }

    /**
     * The check is AND across properties and OR within one property; a property with a null or
     * empty selection is ignored. For example, filter {5:[1,2], 6:[]} accepts a row whose values
     * for 5 are [2,3], and rejects a row that has no values for 5.
     */
    private static boolean matches(ContrastRowDataEntity row, Map<Long, List<Long>> filter) {
        for (Map.Entry<Long, List<Long>> e : filter.entrySet()) {
            if (e.getValue() == null || e.getValue().isEmpty()) {
                continue;
            }
            List<Object> values = row.getPropValues().getOrDefault(String.valueOf(e.getKey()), List.of());
            // The filter holds Long ids while the row values are plain Objects, so each value is
            // normalised through String before the contains check.
            if (values.stream().noneMatch(v -> e.getValue().contains(Long.valueOf(String.valueOf(v))))) {
                return false;
            }
        }
        return true;
    }
}
