/*
 * Builds the grouped-by-item grid of a standard table in layered steps that must produce the same
 * column keys. createEntryAp and addGroupColumns lay out the columns; registerProperty and
 * registerGroupProperties add matching fields to the row type. Both passes go through columns(),
 * which walks items in item-index order and their ranks through itemRanks, so layout and fields
 * stay aligned. setFormData then fills one row per grade, rebuilding each cell key from the data
 * entries. It writes only to keys that were registered. The remaining helpers round amounts, map a
 * row back to its grade and find fields by name prefix.
 */
package kd.swc.hcdm.business.domain.salarystandard;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryGradeEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryRankEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStandardEntryData;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStandardSmallEntryData;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStdDataEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStdItemEntity;
import kd.sdk.swc.hcdm.common.enums.SalaryRankLabelEnum;
import kd.sdk.swc.hcdm.common.enums.SalaryStandardTypeEnum;
import kd.sdk.swc.hcdm.common.enums.StdItemUseRankRangeEnum;
import kd.swc.hcdm.common.constants.HCDMConstants;
import kd.swc.hcdm.common.entity.salarystandard.DynamicFieldIdGenerationParamForGroup;

/**
 * 标准表的表格视图（按项目分组）：每行一个薪等，每个定调薪项目在每个薪档上一列金额，用薪点的项目另有一列薪点
 */
public final class SalaryStandardViewHelper {
    /**
     * The grade column key is generated once from fixed parameters; the import helper reads grade
     * names through this same key.
     */
    public static final String GRADE_NAME = new kd.swc.hcdm.common.entity.salarystandard.FixedFieldIdGenerationParam("dgff",
        kd.sdk.swc.hcdm.common.enums.SalaryStdGridDisplayTypeEnum.GROUPITEMS, "textfield", "grade").generateKey();
    public static final String GRADE_ID = "dgff_long_gradeid";

    private SalaryStandardViewHelper() {
    }

    /** The grid layout: the grade column, then per item and rank the salary-point column (when used) and the amount column. */
    public static EntryAp createEntryAp(EntityMetadata entityMetadata, SalaryStandardEntryData stdData) {
        EntryAp ap = new EntryAp();
        ap.setKey("entryentity");
        ap.addColumn(GRADE_NAME, "薪等", TextEdit.class);
        addGroupColumns(ap, stdData);
        return ap;
    }

    /** The salary-point and amount columns per item and rank; in the grouped layout their header groups them by item. */
    public static void addGroupColumns(EntryAp ap, SalaryStandardSmallEntryData stdData) {
        // Column headers are grouped only for full entry data whose display style is GROUPITEMS;
        // small entry data is never grouped.
        boolean grouped = stdData instanceof SalaryStandardEntryData && ((SalaryStandardEntryData) stdData).getDisplayParam()
            .getDisplayGradeStyle() == kd.sdk.swc.hcdm.common.enums.SalaryStdGridDisplayTypeEnum.GROUPITEMS.getCode();
        for (Column c : columns(stdData)) {
            ap.addColumn(c.key, c.caption, FieldEdit.class);
            if (grouped) {
                // The group is put on the last column in the list, which is the one just added by
                // addColumn.
                ap.getColumns().get(ap.getColumns().size() - 1).put("group", c.group);
            }
        }
    }

    /** Adds the grade fields and a field per column to the row type of the grid. */
    public static void registerProperty(SalaryStandardEntryData stdData, EntryType rowType, IDataEntityProperty entryProp,
        Object rowIndex) {
        rowType.addProperty(init(new TextProp(), GRADE_NAME, "text", "", "薪等"));
        // The grade id field defaults to 0; fetchGradeFromEntryRow later reads it to map a row
        // back to its grade.
        rowType.addProperty(init(new FieldProp(), GRADE_ID, "long", 0L));
        registerGroupProperties(rowType, stdData);
    }

    /** A field per salary-point and amount column; amounts take the precision of the currency. */
    public static void registerGroupProperties(EntryType rowType, SalaryStandardSmallEntryData stdData) {
        for (Column c : columns(stdData)) {
            // Salary-point fields are plain decimals with no scale set here; amount fields take
            // the currency's amount precision.
            DecimalProp p = c.count ? new DecimalProp() : new AmountProp();
            if (!c.count) {
                p.setScale(stdData.getStdBaseEntity().getCurrencyEntity().getAmtPrecision());
            }
            // A null default leaves a cell empty when the table has no data for that grade, item
            // and rank.
            rowType.addProperty(init(p, c.key, c.count ? "decimal" : "amount", null, c.caption));
        }
    }

    public static DynamicProperty init(DynamicProperty p, String name, String kind, Object def) {
        // Without an explicit caption, the field name is used as its caption.
        return init(p, name, kind, def, name);
    }

    /** A field made at run time, with its caption. */
    public static DynamicProperty init(DynamicProperty p, String name, String kind, Object def, String caption) {
        p.init(name, kind, null, null, def);
        p.setSpec(new com.alibaba.fastjson.JSONObject().fluentPut("caption", caption));
        return p;
    }

    /**
     * One row per grade in grade order, holding the amounts and salary points of the table; with a grade/rank
     * range (JSON list of grade and rank ids) only the grades of the range are shown.
     */
    public static void setFormData(DynamicObjectCollection rows, SalaryStandardEntryData stdData, Object gradeRankRange) {
        List<Long> rangeGrades = new ArrayList<>();
        // A string starting with "[" is parsed as a JSON array, and the gradeId of each element is
        // taken; rank ids are ignored here. For example, [{"gradeId":3,"rankId":7}] shows only
        // grade 3. Any other string is matched against a contrast row's range. A non-string value
        // applies no range at all.
        if (gradeRankRange instanceof String && ((String) gradeRankRange).startsWith("[")) {
            com.alibaba.fastjson.JSON.parseArray((String) gradeRankRange).forEach(v -> rangeGrades.add(((com.alibaba.fastjson.JSONObject) v).getLong("gradeId")));
        } else if (gradeRankRange instanceof String) {
            // If no contrast row has that range, rangeGrades stays empty and every grade is shown.
            stdData.getContrastRowEntities().stream().filter(r -> gradeRankRange.equals(r.getGradeRankRange())).findFirst()
                .ifPresent(r -> r.getRangeCode().forEach(c -> rangeGrades.add(c.getGradeId())));
        }
        // The grades are copied before sorting so that the list held by stdData keeps its order.
        List<SalaryGradeEntity> grades = new ArrayList<>(stdData.getGradeEntities());
        grades.sort(Comparator.comparingInt(SalaryGradeEntity::getIndex));
        for (SalaryGradeEntity grade : grades) {
            if (!rangeGrades.isEmpty() && !rangeGrades.contains(grade.getGradeId())) {
                continue;
            }
            DynamicObject row = rows.addNew();
            row.set(GRADE_NAME, grade.getName());
            row.set(GRADE_ID, grade.getGradeId());
            // Every data entry is scanned for each grade, so the cost grows as grades times
            // entries.
            for (SalaryStdDataEntity d : stdData.getStdDataEntities()) {
                if (!grade.getGradeId().equals(d.getGradeId())) {
                    continue;
                }
                // A null rank id becomes 0, which matches the key columns() gives to items without
                // ranks.
                long rank = d.getRankId() == null ? 0L : d.getRankId();
                // Both an amount and a salary-point key are written for each entry. setIfPresent
                // drops whichever has no registered field, such as amounts when only salary counts
                // are shown.
                setIfPresent(row, new DynamicFieldIdGenerationParamForGroup("dgdf", d.getItemId(), rank,
                    DynamicFieldIdGenerationParamForGroup.AMOUNT).generateKey(), d.getAmount());
                setIfPresent(row, new DynamicFieldIdGenerationParamForGroup("dgdf", d.getItemId(), rank,
                    DynamicFieldIdGenerationParamForGroup.SALARY_COUNT).generateKey(), d.getSalaryCount());
            }
        }
    }

    private static void setIfPresent(DynamicObject row, String key, Object value) {
        if (row.getDynamicObjectType().getProperty(key) != null) {
            row.set(key, value);
        }
    }

    /** Rounds the amounts of the row to the precision. */
    public static void fixAmtPrecision(DynamicObject row, int precision) {
        for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
            Object v = row.get(p.getName());
            // Only amount fields holding a BigDecimal are rescaled; null cells and salary-point
            // decimals are left untouched.
            if (p instanceof AmountProp && v instanceof BigDecimal) {
                row.set(p.getName(), ((BigDecimal) v).setScale(precision, HCDMConstants.ROUNDING_MODE));
            }
        }
    }

    public static SalaryGradeEntity fetchGradeFromEntryRow(DynamicObject row, List<SalaryGradeEntity> grades) {
        long gradeId = row.getLong(GRADE_ID);
        // Returns null when no grade in the list has the id stored in the row.
        return grades.stream().filter(g -> g.getGradeId() == gradeId).findFirst().orElse(null);
    }

    public static List<IDataEntityProperty> findPropertyWithPrefix(DataEntityPropertyCollection properties, String prefix) {
        List<IDataEntityProperty> found = new ArrayList<>(10);
        for (IDataEntityProperty p : properties) {
            // The prefix match is a plain, case-sensitive startsWith.
            if (p.getName().startsWith(prefix)) {
                found.add(p);
            }
        }
        return found;
    }

    /** The data columns: per item in item order, per rank the item uses (0 without ranks); no amounts when only salary counts show. */
    private static List<Column> columns(SalaryStandardSmallEntryData stdData) {
        List<Column> columns = new ArrayList<>();
        List<SalaryStdItemEntity> items = new ArrayList<>(stdData.getItemEntities());
        items.sort(Comparator.comparingInt(SalaryStdItemEntity::getItemIndex));
        // Salary-point columns need the standard to be of type SALARYCOUNT with its salary-count
        // flag set to 1, and the item's own flag set to 1 as well.
        boolean salaryCount = stdData.getStdBaseEntity().getType() == SalaryStandardTypeEnum.SALARYCOUNT
            && stdData.getStdBaseEntity().getIsUseSalaryCount() == 1;
        for (SalaryStdItemEntity item : items) {
            for (SalaryRankEntity rank : itemRanks(item, stdData.getRankEntities())) {
                long rankId = rank == null ? 0L : rank.getRankId();
                String caption = rank == null ? item.getName() : item.getName() + "-" + rank.getName();
                // For each rank, the salary-point column comes before the amount column. For
                // example, item "Base" with ranks R1 and R2 gives Base-R1-薪点, Base-R1, Base-R2-薪点,
                // Base-R2.
                if (salaryCount && item.getItemIsUseSalaryCount() == 1) {
                    columns.add(new Column(new DynamicFieldIdGenerationParamForGroup("dgdf", item.getSalaryItemId(), rankId,
                        DynamicFieldIdGenerationParamForGroup.SALARY_COUNT).generateKey(), caption + "-薪点", true, item.getName()));
                }
                // When only salary counts are shown, an item that does not use salary counts ends
                // up with no columns at all.
                if (!onlySalaryCount(stdData)) {
                    columns.add(new Column(new DynamicFieldIdGenerationParamForGroup("dgdf", item.getSalaryItemId(), rankId,
                        DynamicFieldIdGenerationParamForGroup.AMOUNT).generateKey(), caption, false, item.getName()));
                }
            }
        }
        return columns;
    }

    /** Whether the display parameter "only salary counts" is set: then only the salary-count columns show. */
    public static boolean onlySalaryCount(SalaryStandardSmallEntryData stdData) {
        // Small entry data carries no display parameter, so for it this is always false.
        return stdData instanceof SalaryStandardEntryData && ((SalaryStandardEntryData) stdData).getDisplayParam().getDisplayOnlySalaryCount() == 1;
    }

    /** The ranks of an item: all standard ranks, or those appointed, and the special ranks it uses; [null] without ranks. */
    public static List<SalaryRankEntity> itemRanks(SalaryStdItemEntity item, List<SalaryRankEntity> ranks) {
        List<SalaryRankEntity> used = new ArrayList<>();
        // An item that does not use ranks skips the loop and gets the single null placeholder.
        if (item.getItemIsUseSalaryRank() == 1) {
            List<SalaryRankEntity> sorted = new ArrayList<>(ranks);
            sorted.sort(Comparator.comparingInt(SalaryRankEntity::getIndex));
            for (SalaryRankEntity r : sorted) {
                // A standard rank is included unless the item's rank range is APPOINT, in which
                // case it must be among the appointed ids. A special rank needs the item's
                // special-rank flag and must be listed in its special rank ids.
                boolean standard = r.getRankLabel() == SalaryRankLabelEnum.STANDARD && (item.getItemUseRankRange() != StdItemUseRankRangeEnum.APPOINT
                    || item.getItemUseStandardRankIds().contains(r.getRankId()));
                boolean special = r.getRankLabel() == SalaryRankLabelEnum.SPECIAL && item.getItemIsUseSpecialRank() == 1
                    && item.getItemUseSpecialRankIds().contains(r.getRankId());
                if (standard || special) {
                    used.add(r);
                }
            }
        }
        if (used.isEmpty()) {
            // A null placeholder stands for "no rank"; columns() turns it into rank id 0 and a
            // caption without a rank. This also happens when the item uses ranks but none of them
            // qualify.
            used.add(null);
        }
        return used;
    }

    /**
     * One grid column: its field key, its caption, whether it is a salary-point (count) or an
     * amount column, and the item name used as its header group.
     */
    private static final class Column {
        private final String key;
        private final String caption;
        private final boolean count;
        private final String group;

        private Column(String key, String caption, boolean count, String group) {
            this.key = key;
            this.caption = caption;
            this.count = count;
            this.group = group;
        }
    }
}
