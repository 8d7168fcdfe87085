/*
 * Keeps the entry grids of a salary standard table page in step with each other: item rows
 * (salarystditem), grade rows (gradeentry), rank rows (rankentry), standard data rows
 * (salarystddata_a), and the contrast rows (contrastps and contrastsumdata). The grade and rank
 * update methods follow a fixed order. They remove the rows that were not chosen and their data
 * rows, add new rows, sort, renumber through setGradeRankSeqMap, and then prune the contrast
 * ranges through resetContrastRangeData. That order matters because the last two steps read the
 * entries as they stand. Grade and rank sequences share one JSON string, graderankseqmap, on the
 * header entity.
 */
package kd.swc.hcdm.business.domain.salarystandard.helper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.IFormView;
import kd.sdk.swc.hcdm.common.dto.stdtab.GradeRankValue;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStdDataEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStdItemEntity;
import kd.sdk.swc.hcdm.common.enums.SalaryItemLabelEnum;
import kd.sdk.swc.hcdm.common.enums.SalaryRankLabelEnum;
import kd.sdk.swc.hcdm.common.enums.StdItemUseRankRangeEnum;

/**
 * 薪酬标准表页面交互：维护页面上的定调薪项目、薪等、薪档、标准数据与对照数据分录
 */
public final class SalaryStandardPageInteractionHelper {

    /**
     * Holds static helpers only.
     */
    private SalaryStandardPageInteractionHelper() {
    }

    /**
     * Renumbers the grade or rank rows 1..n and writes their sequence into graderankseqmap
     * ({"grade": {id: seq}, "rank": {id: seq}}).
     */
    public static void setGradeRankSeqMap(AbstractFormDataModel model, String entryName, boolean isSave) {
        // Any entry name other than "gradeentry" is treated as the rank entry.
        boolean grade = "gradeentry".equals(entryName);
        String field = grade ? "grade" : "rank";
        String map = model.getDataEntity().getString("graderankseqmap");
        // Parsing the stored map keeps the key of the other kind. For example, renumbering ranks
        // in {"grade":{"11":1},"rank":{"7":2}} replaces only "rank" and leaves "grade" as it was.
        JSONObject seqMap = map == null || map.isEmpty() ? new JSONObject() : JSON.parseObject(map);
        Map<String, Integer> seqs = new LinkedHashMap<>();
        DynamicObjectCollection rows = model.getEntryEntity(entryName);
        for (int i = 0; i < rows.size(); i++) {
            // Writes gradeindex or rankindex as the 1-based row position.
            rows.get(i).set(field + "index", i + 1);
            // Keys are the ids as strings, and the LinkedHashMap keeps them in row order.
            seqs.put(String.valueOf(rows.get(i).getLong(field + ".id")), i + 1);
        }
        seqMap.put(field, seqs);
        model.getDataEntity().set("graderankseqmap", seqMap.toJSONString());
    }

    /** Drops the data of the given items on ranks that are not kept. */
    public static void deleteStdUseRankData(DynamicObjectCollection stdDatas, List<Long> retainRankIds,
        List<Long> itemIds, String gradeRankSeqMapStr) {
        // A data row is removed only if all three hold: its item is in itemIds, it has a rank (id
        // not 0), and that rank is not retained. Rows without a rank and rows of other items stay.
        stdDatas.removeIf(d -> itemIds.contains(d.getLong("dataitem.id")) && d.getLong("datarank.id") != 0
            && !retainRankIds.contains(d.getLong("datarank.id")));
    }

    public static void deleteRankEnt(DynamicObjectCollection ranks, List<Long> retainRankIds) {
        // Every rank row whose id is not in the retain list is removed.
        ranks.removeIf(r -> !retainRankIds.contains(r.getLong("rank.id")));
    }

    /** Drops from the contrast rows the grade/rank ranges whose grade or rank is gone from the table. */
    public static void resetContrastRangeData(IDataModel model, int rankNum, int gradeNum) {
        // Collects the grade and rank ids that are currently on the page, for checking each stored
        // range value.
        List<Long> grades = new ArrayList<>(10);
        model.getEntryEntity("gradeentry").forEach(g -> grades.add(g.getLong("grade.id")));
        List<Long> ranks = new ArrayList<>(10);
        model.getEntryEntity("rankentry").forEach(r -> ranks.add(r.getLong("rank.id")));
        for (DynamicObject row : model.getEntryEntity("contrastsumdata")) {
            String code = row.getString("rangecode");
            // Rows with no range code are skipped, and their graderankrange text stays as it was.
            if (code == null || code.isEmpty()) {
                continue;
            }
            // rangecode holds a JSON array of grade/rank pairs.
            List<GradeRankValue> values = JSON.parseArray(code, GradeRankValue.class);
            // A pair is dropped when gradeNum is 0 or its grade is gone. A pair with a real rank
            // is also dropped when rankNum is 0 or that rank is gone. For example, the pair (grade
            // 5, rank 7) stays only if grade 5 and rank 7 are both still present, while (grade 5,
            // no rank) needs only grade 5.
            values.removeIf(v -> gradeNum == 0 || !grades.contains(v.getGradeId())
                || v.getRankId() != null && v.getRankId() != 0 && (rankNum == 0 || !ranks.contains(v.getRankId())));
            row.set("rangecode", JSON.toJSONString(values));
            // The display text is cleared only when no pair is left; a partly pruned row keeps its
            // old text.
            if (values.isEmpty()) {
                row.set("graderankrange", "");
            }
        }
    }

    public static DynamicObjectCollection assembleMulBaseData(MulBasedataProp prop, List<Long> ids) {
        // Builds a detached collection of the property's item type, with no parent entity.
        DynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(prop.getItemType(), null);
        if (ids != null) {
            // Each id becomes the fbasedataid of one new row, in list order. A null list gives an
            // empty collection.
            ids.forEach(id -> rows.addNew().set("fbasedataid", id));
        }
        return rows;
    }

    /** Appends item rows; they use all ranks when the table uses ranks, and salary count as the table does. */
    public static void batchAddNewSalaryStdItems(AbstractFormDataModel model, List<Long> itemIds) {
        DynamicObject data = model.getDataEntity();
        // Items use all ranks when the header uses salary ranks, and no ranks otherwise.
        String rankRange = data.getBoolean("isusesalaryrank") ? StdItemUseRankRangeEnum.ALL.getCode()
            : StdItemUseRankRangeEnum.NO.getCode();
        DynamicObjectCollection rows = model.getEntryEntity("salarystditem");
        for (Long itemId : itemIds) {
            int row = model.createNewEntryRow("salarystditem");
            model.beginInit();
            model.setValue("salaryitem", itemId, row);
            model.endInit();
            DynamicObject r = rows.get(row);
            // The row index from createNewEntryRow is 0-based, so new items are numbered after the
            // existing rows.
            r.set("itemindex", row + 1);
            r.set("userankrange", rankRange);
            // Salary count is on only when the header uses salary count and the item's label is
            // STANDARD.
            r.set("itemisusesalarycount", data.getBoolean("isusesalarycount")
                && SalaryItemLabelEnum.STANDARD.getCode().equals(r.getString("salaryitem.type")));
        }
    }

    /** Copies the properties of each item entity onto its row. */
    public static void batchUpdateSalaryStdItems(AbstractFormDataModel model, List<SalaryStdItemEntity> items) {
        // Both rank properties are fetched once, outside the loop, to build the multi-basedata
        // values.
        MulBasedataProp rankProp = (MulBasedataProp) model.getProperty("itemuserank");
        MulBasedataProp spRankProp = (MulBasedataProp) model.getProperty("itemusespecialrank");
        for (SalaryStdItemEntity item : items) {
            for (DynamicObject row : model.getEntryEntity("salarystditem")) {
                // Each entity is compared against every row, so all rows with the same item id get
                // its values.
                if (row.getLong("salaryitem.id") != item.getSalaryItemId()) {
                    continue;
                }
                row.set("itemindex", item.getItemIndex());
                // A null rank range falls back to ALL.
                row.set("userankrange", item.getItemUseRankRange() == null ? StdItemUseRankRangeEnum.ALL.getCode()
                    : item.getItemUseRankRange().getCode());
                row.set("itemuserank", assembleMulBaseData(rankProp, item.getItemUseStandardRankIds()));
                // The entity flags use 1 for true; any other value is stored as false.
                row.set("itemisusespecialrank", item.getItemIsUseSpecialRank() == 1);
                row.set("itemusespecialrank", assembleMulBaseData(spRankProp, item.getItemUseSpecialRankIds()));
                row.set("itemisusesalarycount", item.getItemIsUseSalaryCount() == 1);
            }
        }
        // Sorting after all updates puts the rows in the itemindex order taken from the entities.
        model.getEntryEntity("salarystditem").sort(Comparator.comparingInt(r -> r.getInt("itemindex")));
    }

    /** Replaces the standard data rows of the page. */
    public static void deleteAndInsertSalaryStdDataEnt(IFormView mainPage, List<SalaryStdDataEntity> stdDatas,
        String gradeRankSeqMap) {
        DynamicObjectCollection rows = mainPage.getModel().getEntryEntity("salarystddata_a");
        // Every existing data row is dropped first; the page then holds exactly one row per
        // entity, in list order.
        rows.clear();
        for (SalaryStdDataEntity d : stdDatas) {
            DynamicObject row = rows.addNew();
            row.set("dataitem", d.getItemId());
            row.set("datagrade", d.getGradeId());
            // A null or 0 rank id is stored as an empty rank, meaning the data has no rank.
            row.set("datarank", d.getRankId() == null || d.getRankId() == 0 ? null : d.getRankId());
            row.set("amount", d.getAmount());
            row.set("salarycount", d.getSalaryCount());
        }
    }

    /** Writes the amounts of the data entities onto the matching rows, adding rows that are missing. */
    public static void updateSalaryStdDataEnt(IFormView view, List<SalaryStdDataEntity> stdDatas) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity("salarystddata_a");
        for (SalaryStdDataEntity d : stdDatas) {
            DynamicObject match = null;
            // A null entity rank is compared as 0. The loop does not stop at the first match, so
            // the last matching row is the one updated.
            for (DynamicObject row : rows) {
                if (row.getLong("dataitem.id") == d.getItemId() && row.getLong("datagrade.id") == d.getGradeId()
                    && row.getLong("datarank.id") == (d.getRankId() == null ? 0L : d.getRankId())) {
                    match = row;
                }
            }
            if (match == null) {
                // A missing row is added with its item, grade and rank set the same way as in
                // deleteAndInsertSalaryStdDataEnt.
                match = rows.addNew();
                match.set("dataitem", d.getItemId());
                match.set("datagrade", d.getGradeId());
                match.set("datarank", d.getRankId() == null || d.getRankId() == 0 ? null : d.getRankId());
            }
            match.set("amount", d.getAmount());
            match.set("salarycount", d.getSalaryCount());
        }
    }

    /** Deletes the item rows and their standard data. */
    public static void deleteItemEnt(AbstractFormDataModel model, List<Long> itemIds) {
        // Data rows of the items go too. The remaining item rows keep their itemindex values;
        // resetSalaryStdItemsIndex renumbers them.
        model.getEntryEntity("salarystditem").removeIf(r -> itemIds.contains(r.getLong("salaryitem.id")));
        model.getEntryEntity("salarystddata_a").removeIf(r -> itemIds.contains(r.getLong("dataitem.id")));
    }

    /** Removes the ranks from the standard (isStandard) or special ranks the items use. */
    public static void deleteItemEntRank(DynamicObjectCollection items, Set<Long> rankIds, boolean isStandard) {
        for (DynamicObject item : items) {
            // isStandard picks the itemuserank list, otherwise itemusespecialrank.
            DynamicObjectCollection ranks = item.getDynamicObjectCollection(isStandard ? "itemuserank" : "itemusespecialrank");
            // fbasedataid_id is the id of the referenced rank in a multi-basedata row.
            ranks.removeIf(r -> rankIds.contains(r.getLong("fbasedataid_id")));
        }
    }

    /** The ids with their order 1..n. */
    public static Map<Long, Integer> getGradeRankOrder(List<Long> ids) {
        // For example, [30, 10] gives {30:1, 10:2}. A repeated id keeps the later position but its
        // first place in iteration order.
        Map<Long, Integer> order = new LinkedHashMap<>(ids.size());
        for (int i = 0; i < ids.size(); i++) {
            order.put(ids.get(i), i + 1);
        }
        return order;
    }

    public static void resetSalaryStdItemsIndex(DynamicObjectCollection items) {
        for (int i = 0; i < items.size(); i++) {
            items.get(i).set("itemindex", i + 1);
        }
    }

    /** Makes the grades those chosen, in the order chosen; data of removed grades goes with them. */
    public static void updateSalaryGradeToEnt(AbstractFormDataModel model, List<Long> newIds, List<Long> oldIds) {
        // Grades that are not chosen lose both their grade row and their data rows before any new
        // rows are added.
        model.getEntryEntity("gradeentry").removeIf(r -> !newIds.contains(r.getLong("grade.id")));
        model.getEntryEntity("salarystddata_a").removeIf(r -> !newIds.contains(r.getLong("datagrade.id")));
        for (Long id : newIds) {
            // Only ids that are absent from oldIds get a new row.
            if (!oldIds.contains(id)) {
                int row = model.createNewEntryRow("gradeentry");
                model.getEntryEntity("gradeentry").get(row).set("grade", id);
            }
        }
        // Sorts by position in newIds; for example, newIds [B, A] puts the B row before the A row.
        model.getEntryEntity("gradeentry").sort(Comparator.comparingInt(r -> newIds.indexOf(r.getLong("grade.id"))));
        setGradeRankSeqMap(model, "gradeentry", false);
        // The contrast pruning uses the new grade count and the current rank count.
        resetContrastRangeData(model, model.getEntryRowCount("rankentry"), newIds.size());
    }

    /**
     * Makes the ranks of one label those of the map, in its order (standard ranks before special ones);
     * data on removed ranks goes with them.
     */
    public static void updateSalaryRankToEnt(AbstractFormDataModel model, Map<Long, Integer> rankIdOrderMap, String rankType) {
        // removed collects ranks of this label that are missing from the map; present collects
        // every rank on the page, whatever its label.
        DynamicObjectCollection ranks = model.getEntryEntity("rankentry");
        List<Long> removed = new ArrayList<>(10);
        List<Long> present = new ArrayList<>(10);
        for (DynamicObject r : ranks) {
            long id = r.getLong("rank.id");
            if (rankType.equals(label(r)) && !rankIdOrderMap.containsKey(id)) {
                removed.add(id);
            }
            present.add(id);
        }
        // Removed ranks lose both their rank rows and their data rows.
        ranks.removeIf(r -> removed.contains(r.getLong("rank.id")));
        model.getEntryEntity("salarystddata_a").removeIf(r -> removed.contains(r.getLong("datarank.id")));
        for (Long id : rankIdOrderMap.keySet()) {
            if (!present.contains(id)) {
                // New ranks are appended with only the rank set; the sort below places them.
                ranks.addNew().set("rank", id);
            }
        }
        // Standard ranks come before special ones (false sorts first), then ranks follow their map
        // order. Ranks outside the map fall back to rankindex. For example, with the map {r2:1,
        // r1:2} and a special rank s1 whose rankindex is 3, the order is r2, r1, s1.
        ranks.sort(Comparator.comparing((DynamicObject r) -> !SalaryRankLabelEnum.STANDARD.getCode().equals(label(r)))
            .thenComparing(r -> rankIdOrderMap.getOrDefault(r.getLong("rank.id"), r.getInt("rankindex"))));
        // Removed ranks are taken out of both the standard and the special rank lists of every
        // item.
        deleteItemEntRank(model.getEntryEntity("salarystditem"), new java.util.HashSet<>(removed), true);
        deleteItemEntRank(model.getEntryEntity("salarystditem"), new java.util.HashSet<>(removed), false);
        // Renumbers the rank rows and stores their sequence, then prunes contrast ranges against
        // the final rank count.
        setGradeRankSeqMap(model, "rankentry", false);
        resetContrastRangeData(model, ranks.size(), model.getEntryRowCount("gradeentry"));
    }

    /**
     * A rank counts as SPECIAL only when rank.type equals SPECIAL's code; any other value,
     * including empty, counts as STANDARD.
     */
    private static String label(DynamicObject rankRow) {
        return SalaryRankLabelEnum.SPECIAL.getCode().equals(rankRow.getString("rank.type"))
            ? SalaryRankLabelEnum.SPECIAL.getCode() : SalaryRankLabelEnum.STANDARD.getCode();
    }

    /** Deletes the contrast property rows of the given config ids. */
    public static void deleteContrastpsEnt(IFormView view, List<Long> propConfigIds) {
        // Removes every contrast property row whose config id is in the list.
        view.getModel().getEntryEntity("contrastps").removeIf(r -> propConfigIds.contains(r.getLong("propconfig.id")));
    }

    /** Appends a contrast property row per config id. */
    public static void batchAddNewdeleteContrastpsEnt(AbstractFormDataModel model, List<Long> propConfigIds) {
        // Rows are appended in list order with only propconfig set; resetContrastpsIndex numbers
        // them.
        for (Long id : propConfigIds) {
            int row = model.createNewEntryRow("contrastps");
            model.getEntryEntity("contrastps").get(row).set("propconfig", id);
        }
    }

    public static void resetContrastpsIndex(DynamicObjectCollection contrastps) {
        for (int i = 0; i < contrastps.size(); i++) {
            // Writes propindex as the 1-based position.
            contrastps.get(i).set("propindex", i + 1);
        }
    }

    /** The standard ranks each item uses, by item id. */
    public static Map<Long, Set<Long>> getItemUseStdRankMap(List<SalaryStdItemEntity> items, List<kd.sdk.swc.hcdm.common.dto.stdtab.SalaryRankEntity> ranks) {
        // Key order follows the items, and a repeated item id keeps the last item's ranks.
        Map<Long, Set<Long>> map = new LinkedHashMap<>(items.size());
        for (SalaryStdItemEntity item : items) {
            Set<Long> ids = new java.util.LinkedHashSet<>();
            for (kd.sdk.swc.hcdm.common.dto.stdtab.SalaryRankEntity r : kd.swc.hcdm.business.domain.salarystandard.SalaryStandardViewHelper.itemRanks(item, ranks)) {
                // Null entries and ranks with a non-STANDARD label are skipped. The LinkedHashSet
                // keeps the order of itemRanks and drops duplicate ids.
                if (r != null && r.getRankLabel() == SalaryRankLabelEnum.STANDARD) {
                    ids.add(r.getRankId());
                }
            }
            map.put(item.getSalaryItemId(), ids);
        }
        return map;
    }
}
