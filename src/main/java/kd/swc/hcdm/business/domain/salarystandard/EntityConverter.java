/*
 * Converts the data package of the standard table form (hcdm_salarystandard) into standard table
 * entities. fetchEntityFromModelWithEntryName always reads the header through
 * dynamicObjToSalaryStdEntity, then runs one converter per named entry; fetchEntityFromModel asks
 * for all eight entries. The converters read rows in entry order and share a few rules: booleans
 * become 1 or 0, and multi-basedata values become lists of their fbasedataid_id. Contrast rows are
 * decoded from the JSON strings that ContrastRelationSettingGridHelper writes. Further helpers
 * cover the display settings, the money unit text and the calc method options taken from entity
 * metadata.
 */
package kd.swc.hcdm.business.domain.salarystandard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.sdk.swc.common.perm.HasPermIdResult;
import kd.sdk.swc.hcdm.common.dto.stdtab.AppliedRangeEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.ContrastPropEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.ContrastRowDataEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.DisplayParamEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.GradeRankValue;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryGradeEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryRankEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStandardBaseEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStandardEntryData;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStdDataEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStdItemEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.StdCalculationMethodEntity;
import kd.sdk.swc.hcdm.common.enums.SalaryItemLabelEnum;
import kd.sdk.swc.hcdm.common.enums.SalaryRankLabelEnum;
import kd.sdk.swc.hcdm.common.enums.SalaryStandardTypeEnum;
import kd.sdk.swc.hcdm.common.enums.StdItemUseRankRangeEnum;

/**
 * 薪酬标准表：页面数据包（hcdm_salarystandard）与标准表实体之间的转换
 */
public final class EntityConverter {

    /**
     * These are the entry names that fetchEntityFromModelWithEntryName knows; passing the whole
     * list reads the whole table.
     */
    private static final String[] ALL_ENTRIES = {"salarystditem", "gradeentry", "rankentry", "salarystddata_a",
        "appliedrange", "contrastps", "contrastsumdata", "displayset"};

    private EntityConverter() {
    }

    /** The whole standard table read from the data package of the form. */
    public static SalaryStandardEntryData fetchEntityFromModel(DynamicObject dataEntity) {
        return fetchEntityFromModelWithEntryName(dataEntity, ALL_ENTRIES);
    }

    /** The header and the named entries of the standard table. */
    public static SalaryStandardEntryData fetchEntityFromModelWithEntryName(DynamicObject dataEntity, String... entryNames) {
        SalaryStandardEntryData data = new SalaryStandardEntryData();
        // The header is read whatever names are given, and its type is needed to read the ranks.
        SalaryStandardBaseEntity base = dynamicObjToSalaryStdEntity(dataEntity);
        data.setStdBaseEntity(base);
        long id = dataEntity.getLong("id");
        // Names are matched exactly. Unknown names are ignored, and a part whose name is absent is
        // not set here.
        List<String> names = Arrays.asList(entryNames);
        if (names.contains("salarystditem")) {
            data.setItemEntities(dynamicObjToSalaryStdItemEntity(dataEntity.getDynamicObjectCollection("salarystditem"), id, null));
        }
        if (names.contains("gradeentry")) {
            data.setGradeEntities(dynamicObjToSalaryGradeEntity(dataEntity.getDynamicObjectCollection("gradeentry"), id));
        }
        if (names.contains("rankentry")) {
            // Ranks are read with the table type, and all of them are kept, standard and special.
            data.setRankEntities(dynamicObjToSalaryRankEntity(dataEntity.getDynamicObjectCollection("rankentry"), id, base.getType()));
        }
        if (names.contains("salarystddata_a")) {
            data.setStdDataEntities(dynamicObjToSalaryStdDataEntity(dataEntity.getDynamicObjectCollection("salarystddata_a")));
        }
        if (names.contains("appliedrange")) {
            data.setAppliedRangeEntities(dynamicObjToAppliedRangeEntity(dataEntity.getDynamicObjectCollection("appliedrange"), id));
        }
        if (names.contains("contrastps")) {
            data.setContrastPropEntities(dynamicObjToContrastPropEntity(dataEntity.getDynamicObjectCollection("contrastps")));
        }
        if (names.contains("contrastsumdata")) {
            data.setContrastRowEntities(dynamicObjToContrastRowDataEntity(dataEntity.getDynamicObjectCollection("contrastsumdata")));
        }
        if (names.contains("displayset")) {
            data.setDisplayParam(dynamicObjToDisplayParam(dataEntity.getDynamicObjectCollection("displayset")));
        }
        return data;
    }

    public static SalaryStandardBaseEntity dynamicObjToSalaryStdEntity(DynamicObject dataEntity) {
        SalaryStandardBaseEntity base = new SalaryStandardBaseEntity();
        base.setId(dataEntity.getLong("id"));
        base.setNumber(dataEntity.getString("number"));
        base.setName(dataEntity.getString("name"));
        base.setType(SalaryStandardTypeEnum.getFromCode(dataEntity.getString("type")));
        base.setCountryId(dataEntity.getLong("country.id"));
        DynamicObject currency = dataEntity.getDynamicObject("currency");
        // Currency id, name, sign and scale are set only when a currency is chosen.
        if (currency != null) {
            base.setCurrencyId(currency.getLong("id"));
            base.setCurrencyName(currency.getString("name"));
            base.setCurrencySign(currency.getString("sign"));
            // The currency's amount precision gives a first scale, which the header's amtprecision
            // object then overrides. For example, currency precision 2 and header scale 4 give 4.
            base.setScale(currency.getInt("amtprecision"));
        }
        DynamicObject precision = dataEntity.getDynamicObject("amtprecision");
        if (precision != null) {
            base.setScale(precision.getInt("scale"));
        }
        base.setFrequencyName(dataEntity.getString("frequency.name"));
        // Flags are stored as 1 for true and 0 for false or null.
        base.setIsUseSalaryCount(getCodeFromBooleanField(dataEntity.getBoolean("isusesalarycount")));
        base.setIsUseSalaryRank(getCodeFromBooleanField(dataEntity.getBoolean("isusesalaryrank")));
        base.setSalaryCountAmount(dataEntity.getBigDecimal("salarycountamount"));
        String calcMethod = dataEntity.getString("calcmethod");
        // The calc method code is matched against the options of the calcmethod field; with no
        // match the method entity is not set.
        for (StdCalculationMethodEntity method : getStdCalculationMethods()) {
            if (method.getCode().equals(calcMethod)) {
                base.setCalcMethodEntity(method);
            }
        }
        // The grade/rank sequence map takes the raw string of the graderankseqmap field.
        base.getGradeRankSeqMapEntity().setDbValue(dataEntity.getString("graderankseqmap"));
        return base;
    }

    /** Items in row order; with a permission result, only the items the user may see. */
    public static List<SalaryStdItemEntity> dynamicObjToSalaryStdItemEntity(DynamicObjectCollection rows, long stdId,
        HasPermIdResult permIds) {
        List<SalaryStdItemEntity> items = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            long itemId = row.getLong("salaryitem.id");
            // A null permission result, or one with all data permission, keeps every item;
            // otherwise items whose id is not in the permitted set are skipped.
            if (permIds != null && !permIds.hasAllDataPerm() && !permIds.getHasPermIds().contains(itemId)) {
                continue;
            }
            SalaryStdItemEntity item = new SalaryStdItemEntity();
            item.setStdTableId(stdId);
            item.setItemIndex(row.getInt("itemindex"));
            item.setSalaryItemId(itemId);
            item.setName(row.getString("salaryitem.name"));
            String type = row.getString("salaryitem.type");
            // An empty or null item type gives the SPECIAL label; any other text must match a
            // SalaryItemLabelEnum constant name, or valueOf throws.
            item.setItemLabel(type == null || type.isEmpty() ? SalaryItemLabelEnum.SPECIAL : SalaryItemLabelEnum.valueOf(type));
            // A missing or unknown rank range code falls back to ALL.
            item.setItemUseRankRange(getItemUseRankRangeEnum(row.getString("userankrange")));
            item.setItemUseStandardRankIds(ids(row.getDynamicObjectCollection("itemuserank")));
            item.setItemUseSpecialRankIds(ids(row.getDynamicObjectCollection("itemusespecialrank")));
            item.setItemIsUseSpecialRank(getCodeFromBooleanField(row.getBoolean("itemisusespecialrank")));
            item.setItemIsUseSalaryCount(getCodeFromBooleanField(row.getBoolean("itemisusesalarycount")));
            // An item counts as using salary ranks unless its rank range is NO, so the ALL
            // fallback gives 1.
            item.setItemIsUseSalaryRank(getCodeFromBooleanField(item.getItemUseRankRange() != StdItemUseRankRangeEnum.NO));
            item.setDataType(row.getLong("salaryitem.datatype.id"));
            item.setDataRound(row.getLong("salaryitem.dataround.id"));
            item.setDataPrecision(row.getLong("salaryitem.dataprecision.id"));
            items.add(item);
        }
        return items;
    }

    /**
     * A null collection gives an empty list; otherwise the ids come in row order.
     */
    private static List<Long> ids(DynamicObjectCollection mulRows) {
        List<Long> ids = new ArrayList<>(10);
        if (mulRows != null) {
            mulRows.forEach(r -> ids.add(r.getLong("fbasedataid_id")));
        }
        return ids;
    }

    public static List<SalaryGradeEntity> dynamicObjToSalaryGradeEntity(DynamicObjectCollection rows, long stdId) {
        List<SalaryGradeEntity> grades = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            SalaryGradeEntity grade = new SalaryGradeEntity();
            grade.setStdTableId(stdId);
            grade.setGradeId(row.getLong("grade.id"));
            grade.setIndex(row.getInt("gradeindex"));
            grade.setNumber(row.getString("grade.number"));
            grade.setName(row.getString("grade.name"));
            grades.add(grade);
        }
        return grades;
    }

    public static List<SalaryRankEntity> dynamicObjToSalaryRankEntity(DynamicObjectCollection rows, long stdId,
        SalaryStandardTypeEnum type) {
        return dynamicObjToSalaryRankEntity(rows, stdId, type, false);
    }

    /** Ranks in row order; onlyStandard keeps the standard ranks alone. */
    public static List<SalaryRankEntity> dynamicObjToSalaryRankEntity(DynamicObjectCollection rows, long stdId,
        SalaryStandardTypeEnum type, boolean onlyStandard) {
        List<SalaryRankEntity> ranks = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            // A rank type equal to the SPECIAL code gives SPECIAL; any other value, null included,
            // gives STANDARD.
            SalaryRankLabelEnum label = SalaryRankLabelEnum.SPECIAL.getCode().equals(row.getString("rank.type"))
                ? SalaryRankLabelEnum.SPECIAL : SalaryRankLabelEnum.STANDARD;
            // With onlyStandard, special ranks are dropped.
            if (onlyStandard && label != SalaryRankLabelEnum.STANDARD) {
                continue;
            }
            SalaryRankEntity rank = new SalaryRankEntity();
            rank.setStdTableId(stdId);
            rank.setRankId(row.getLong("rank.id"));
            rank.setRankLabel(label);
            rank.setIndex(row.getInt("rankindex"));
            rank.setNumber(row.getString("rank.number"));
            rank.setName(row.getString("rank.name"));
            ranks.add(rank);
        }
        return ranks;
    }

    public static List<SalaryStdDataEntity> dynamicObjToSalaryStdDataEntity(DynamicObjectCollection rows) {
        List<SalaryStdDataEntity> data = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            SalaryStdDataEntity d = new SalaryStdDataEntity();
            // Each data row is the cell of one item at one grade and rank, with its amount and its
            // salary count.
            d.setItemId(row.getLong("dataitem.id"));
            d.setGradeId(row.getLong("datagrade.id"));
            d.setRankId(row.getLong("datarank.id"));
            d.setAmount(row.getBigDecimal("amount"));
            d.setSalaryCount(row.getBigDecimal("salarycount"));
            data.add(d);
        }
        return data;
    }

    public static List<AppliedRangeEntity> dynamicObjToAppliedRangeEntity(DynamicObjectCollection rows, long stdId) {
        return dynamicObjToAppliedRangeEntity(rows, stdId, false);
    }

    /** The applied ranges; withEmpty keeps rows that name no range object. */
    public static List<AppliedRangeEntity> dynamicObjToAppliedRangeEntity(DynamicObjectCollection rows, long stdId,
        boolean withEmpty) {
        List<AppliedRangeEntity> ranges = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            // A rangeid of 0 marks a row that names no range object; such rows are dropped unless
            // withEmpty is set.
            if (!withEmpty && row.getLong("rangeid") == 0) {
                continue;
            }
            AppliedRangeEntity range = new AppliedRangeEntity();
            range.setStdTableId(stdId);
            range.setRangeType(row.getString("rangetype"));
            range.setRangeId(row.getLong("rangeid"));
            ranges.add(range);
        }
        return ranges;
    }

    public static List<ContrastPropEntity> dynamicObjToContrastPropEntity(DynamicObjectCollection rows) {
        List<ContrastPropEntity> props = new ArrayList<>(rows.size());
        // Each property's index is its position in the entry, starting at 0.
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            ContrastPropEntity prop = new ContrastPropEntity();
            prop.setPropConfigId(row.getLong("propconfig.id"));
            prop.setName(row.getString("propconfig.name"));
            prop.setEntityNumber(row.getString("propconfig.entityobject.number"));
            prop.setQueryFields(row.getString("propconfig.queryfields"));
            prop.setIndex(i);
            props.add(prop);
        }
        return props;
    }

    /** The contrast rows of the entry (the properties give the values their order only). */
    public static List<ContrastRowDataEntity> entryToContrastRowDataEntity(DynamicObjectCollection rows, List<ContrastPropEntity> props) {
        return dynamicObjToContrastRowDataEntity(rows);
    }

    /** Contrast rows: the values by property config id (JSON) and their grade/rank range codes (JSON). */
    public static List<ContrastRowDataEntity> dynamicObjToContrastRowDataEntity(DynamicObjectCollection rows) {
        List<ContrastRowDataEntity> list = new ArrayList<>(rows.size());
        // the row index is the row's sumrowindex once the rows are numbered, else its position
        boolean numbered = rows.stream().map(r -> r.getInt("sumrowindex")).distinct().count() == rows.size();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            ContrastRowDataEntity r = new ContrastRowDataEntity();
            // For example, stored indexes 0, 0, 0 are not distinct, so the rows get 0, 1 and 2,
            // while stored indexes 0 and 3 are kept as 0 and 3.
            r.setRowIndex(numbered ? row.getInt("sumrowindex") : i);
            String values = row.getString("contrastdata");
            if (values != null && !values.isEmpty()) {
                // The values text is a JSON object from config id string to an array of ids, and
                // each value is cast to a JSON array and copied into a new list.
                for (Map.Entry<String, Object> e : JSON.parseObject(values).entrySet()) {
                    r.getPropValues().put(e.getKey(), new ArrayList<>((JSONArray) e.getValue()));
                }
            }
            String range = row.getString("rangecode");
            if (range != null && !range.isEmpty()) {
                // Range cells are parsed into GradeRankValue objects; null or empty text leaves
                // the cells the new entity already holds.
                r.setRangeCode(JSON.parseArray(range, GradeRankValue.class));
            }
            // The encoded range stays raw text here; ContrastRelationSettingGridHelper
            // deserializes it when it needs the codes.
            r.setGradeRankRange(row.getString("graderankrange"));
            list.add(r);
        }
        return list;
    }

    public static DisplayParamEntity dynamicObjToDisplayParam(DynamicObjectCollection rows) {
        DisplayParamEntity param = new DisplayParamEntity();
        for (DynamicObject row : rows) {
            int v = row.getInt("displaypropertyval");
            // String.valueOf turns a null property name into "null", so the switch never gets
            // null. Unknown names are ignored, and for a repeated name the last row wins.
            switch (String.valueOf(row.getString("displayproperty"))) {
                case "displaySalaryRankSort":
                    param.setDisplaySalaryRankSort(v);
                    break;
                case "displaySalaryGradeSort":
                    param.setDisplaySalaryGradeSort(v);
                    break;
                case "displayOnlySalaryCount":
                    param.setDisplayOnlySalaryCount(v);
                    break;
                case "displayGradeStyle":
                    param.setDisplayGradeStyle(v);
                    break;
                default:
                    break;
            }
        }
        return param;
    }

    /** The unit of the amounts: the currency, and the pay frequency when one is set. */
    public static String generateMoneyaryUnitStr(SalaryStandardBaseEntity stdEntity) {
        // For example, CNY with frequency Month gives CNY/Month, CNY with no frequency gives CNY,
        // and no currency name gives an empty string.
        if (stdEntity.getCurrencyName() == null) {
            return "";
        }
        return stdEntity.getFrequencyName() == null ? stdEntity.getCurrencyName()
            : stdEntity.getCurrencyName() + "/" + stdEntity.getFrequencyName();
    }

    public static boolean getBooleanFromIntegerField(int code) {
        return code == 1;
    }

    public static int getCodeFromBooleanField(Boolean value) {
        return Boolean.TRUE.equals(value) ? 1 : 0;
    }

    public static StdItemUseRankRangeEnum getItemUseRankRangeEnum(String code) {
        StdItemUseRankRangeEnum e = StdItemUseRankRangeEnum.getFromCode(code);
        // A code with no matching constant falls back to ALL.
        return e == null ? StdItemUseRankRangeEnum.ALL : e;
    }

    /** 宽带表的计算方式：标准表计算方式字段（calcmethod）的选项 */
    public static List<StdCalculationMethodEntity> getStdCalculationMethods() {
        // The options come from the cached entity metadata of hcdm_salarystandard in the combo's
        // order, each named in the current locale.
        ComboProp prop = (ComboProp) EntityMetadataCache.getDataEntityType("hcdm_salarystandard").getProperty("calcmethod");
        List<StdCalculationMethodEntity> list = new ArrayList<>(4);
        for (ValueMapItem item : prop.getComboItems()) {
            StdCalculationMethodEntity e = new StdCalculationMethodEntity();
            e.setCode(item.getValue());
            e.setName(item.getName().getLocaleValue());
            list.add(e);
        }
        return list;
    }

    /** The display settings rows as (property, value) pairs. */
    public static List<kd.sdk.swc.hcdm.common.dto.stdtab.DisplayParamPropEntity> dynamicObjToDisplayParamPropEntity(DynamicObjectCollection rows) {
        List<kd.sdk.swc.hcdm.common.dto.stdtab.DisplayParamPropEntity> list = new ArrayList<>(rows.size());
        // Rows map one to one, in order, to pairs of property name and integer value; unlike
        // dynamicObjToDisplayParam, no name is filtered out.
        rows.forEach(r -> list.add(new kd.sdk.swc.hcdm.common.dto.stdtab.DisplayParamPropEntity(r.getString("displayproperty"), r.getInt("displaypropertyval"))));
        return list;
    }

    /** The ids of the values of a multi-basedata field. */
    public static List<Long> getPkIdFromMulBaseData(DynamicObjectCollection values) {
        // A null collection gives an empty list; otherwise the ids come in row order.
        List<Long> ids = new ArrayList<>(10);
        if (values != null) {
            values.forEach(v -> ids.add(v.getLong("fbasedataid_id")));
        }
        return ids;
    }
}
