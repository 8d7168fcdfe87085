/*
 * Handles grades and ranks for standard tables: it separates standard from special ranks, builds
 * selection filters and permission lookups, loads grade and rank lists per table, and converts
 * between grade/rank names, cells and integer range codes. A range code numbers each cell as grade
 * position times a carry plus rank position, where the carry is the number of standard ranks (1
 * when ranks are not used), so ranges can be merged and named as integer intervals. Lists are
 * sorted by their index field before positions are taken.
 */
package kd.swc.hcdm.business.domain.salarystandard.helper;

import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.sdk.swc.hcdm.common.dto.stdtab.match.StdItemUseRankResult;
import kd.sdk.swc.hcdm.common.dto.stdtab.match.StdItemUseRankParam;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryGradeEntity;
import kd.bos.dataentity.entity.DynamicObject;
import com.google.common.collect.Table;
import com.google.common.collect.HashBasedTable;
import java.util.Set;
import java.util.Map;
import java.util.HashMap;
import java.util.Comparator;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.common.perm.HasPermIdResult;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryRankEntity;
import kd.sdk.swc.hcdm.common.enums.SalaryRankLabelEnum;
import kd.sdk.swc.hcdm.common.enums.SalaryStandardTypeEnum;
import kd.swc.hcdm.business.application.helper.CommonHcdmBizHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * 薪等薪档：标准档与辅助档的区分、选择列表的过滤与权限
 */
public final class GradeRankHelper {

    private GradeRankHelper() {
    }

    /** A broadband table always needs ranks; a salary-count table uses them only when switched on. */
    public static boolean checkRankMustInputByType(SalaryStandardTypeEnum type) {
        return type == SalaryStandardTypeEnum.BROADBAND;
    }

    public static List<SalaryRankEntity> fetchSpecialRank(List<SalaryRankEntity> ranks) {
        return ranks.stream().filter(r -> r.getRankLabel() == SalaryRankLabelEnum.SPECIAL).collect(Collectors.toList());
    }

    public static List<SalaryRankEntity> fetchStandardRank(List<SalaryRankEntity> ranks) {
        return ranks.stream().filter(r -> r.getRankLabel() == SalaryRankLabelEnum.STANDARD).collect(Collectors.toList());
    }

    /** How many rank rows are standard (isStandard) or special ranks. */
    public static int getStandardOrSpecialRankCount(DynamicObjectCollection rankRows, boolean isStandard) {
        String code = isStandard ? SalaryRankLabelEnum.STANDARD.getCode() : SalaryRankLabelEnum.SPECIAL.getCode();
        // Reads each row's type code through its rank reference; a row whose code matches neither
        // label is counted by neither call.
        return (int) rankRows.stream().filter(r -> code.equals(r.getString("rank.type"))).count();
    }

    /** Grades of the country (or of every country), usable by the organisation. */
    public static QFilter getSalaryGradeF7ListFilter(long countryId, long orgId) {
        QFilter filter = CommonHcdmBizHelper.addCountryFilter("hsbs_salarygrade", countryId);
        CommonHcdmBizHelper.addOrgPermFilter(filter, "hsbs_salarygrade", orgId);
        return filter;
    }

    /** Ranks of the label (STANDARD or SPECIAL) of the country (or of every country), usable by the organisation. */
    public static QFilter getSalaryRankF7ListFilter(long countryId, long orgId, String rankType) {
        // rankType is a label code, such as SalaryRankLabelEnum.STANDARD.getCode(), compared with
        // the rank's type field.
        QFilter filter = new QFilter("type", "=", rankType);
        filter.and(CommonHcdmBizHelper.addCountryFilter("hsbs_salaryrank", countryId));
        CommonHcdmBizHelper.addOrgPermFilter(filter, "hsbs_salaryrank", orgId);
        return filter;
    }

    public static HasPermIdResult getStdGradeF7PermIds(String appId) {
        return SWCPermissionServiceHelper.getHasPermIds(appId, "hsbs_salarygrade");
    }

    public static HasPermIdResult getStdRankF7PermIds(String appId) {
        return SWCPermissionServiceHelper.getHasPermIds(appId, "hsbs_salaryrank");
    }

    /** The grades of each standard table, in index order. */
    public static Map<Long, List<SalaryGradeEntity>> queryGradeEntities(Set<Long> stdTableIds) {
        // Tables that are not found are absent from the result, and each table that is found maps
        // to a list even when it has no grade rows.
        Map<Long, List<SalaryGradeEntity>> result = new HashMap<>(stdTableIds.size());
        // Loads all the requested tables at once through an "in" filter on their ids.
        for (DynamicObject std : new SWCDataServiceHelper("hcdm_salarystandard").loadDynamicObjectArray(new QFilter("id", "in", stdTableIds).toArray())) {
            List<SalaryGradeEntity> grades = new ArrayList<>();
            for (DynamicObject row : std.getDynamicObjectCollection("gradeentry")) {
                SalaryGradeEntity grade = new SalaryGradeEntity();
                grade.setStdTableId(std.getLong("id"));
                grade.setGradeId(row.getLong("grade.id"));
                grade.setIndex(row.getInt("gradeindex"));
                grade.setNumber(row.getString("grade.number"));
                grades.add(grade);
            }
            // Sorts by the gradeindex column, not by the order of the entry rows.
            grades.sort(Comparator.comparingInt(SalaryGradeEntity::getIndex));
            result.put(std.getLong("id"), grades);
        }
        return result;
    }

    /** The ranks of each standard table, in index order (withAll: special ranks too). */
    public static Map<Long, List<SalaryRankEntity>> querySalaryRankEntities(Set<Long> stdTableIds, boolean withAll) {
        Map<Long, List<SalaryRankEntity>> result = new HashMap<>(stdTableIds.size());
        for (DynamicObject std : new SWCDataServiceHelper("hcdm_salarystandard").loadDynamicObjectArray(new QFilter("id", "in", stdTableIds).toArray())) {
            List<SalaryRankEntity> ranks = new ArrayList<>();
            for (DynamicObject row : std.getDynamicObjectCollection("rankentry")) {
                SalaryRankEntity rank = new SalaryRankEntity();
                rank.setStdTableId(std.getLong("id"));
                rank.setRankId(row.getLong("rank.id"));
                rank.setIndex(row.getInt("rankindex"));
                rank.setNumber(row.getString("rank.number"));
                // Any type code other than the special one counts as a standard rank.
                rank.setRankLabel(SalaryRankLabelEnum.SPECIAL.getCode().equals(row.getString("rank.type"))
                    ? SalaryRankLabelEnum.SPECIAL : SalaryRankLabelEnum.STANDARD);
                ranks.add(rank);
            }
            ranks.sort(Comparator.comparingInt(SalaryRankEntity::getIndex));
            // Without withAll only standard ranks remain, still in index order.
            result.put(std.getLong("id"), withAll ? ranks : fetchStandardRank(ranks));
        }
        return result;
    }

    /** The ranks each item uses, by table and item. */
    public static Table<Long, Long, List<Long>> stdItemUseRankToTable(List<StdItemUseRankParam> params, List<StdItemUseRankResult> results) {
        Table<Long, Long, List<Long>> table = HashBasedTable.create();
        for (StdItemUseRankResult result : results) {
            // Skips results that lack a table or item id; a later result for the same table and
            // item replaces an earlier one.
            if (result.getStdTableId() != null && result.getStdItemId() != null) {
                table.put(result.getStdTableId(), result.getStdItemId(), result.getRankIds());
            }
        }
        return table;
    }

    /** The grades' names by their position (from 0) in grade order. */
    public static Map<Integer, String> getGradeIndexNameMap(List<SalaryGradeEntity> grades) {
        Map<Integer, String> map = new HashMap<>();
        // Sorts a copy so the caller's list keeps its order. Positions, not index values, become
        // the keys, so gaps close up: indexes 1, 3 and 7 map to 0, 1 and 2.
        List<SalaryGradeEntity> sorted = new ArrayList<>(grades);
        sorted.sort(Comparator.comparingInt(SalaryGradeEntity::getIndex));
        for (int i = 0; i < sorted.size(); i++) {
            map.put(i, sorted.get(i).getName());
        }
        return map;
    }

    /** The ranks' names by their position (from 0) in rank order. */
    public static Map<Integer, String> getRankIndexNameMap(List<SalaryRankEntity> ranks) {
        Map<Integer, String> map = new HashMap<>();
        List<SalaryRankEntity> sorted = new ArrayList<>(ranks);
        sorted.sort(Comparator.comparingInt(SalaryRankEntity::getIndex));
        for (int i = 0; i < sorted.size(); i++) {
            map.put(i, sorted.get(i).getName());
        }
        return map;
    }

    /** The code ranges merged: overlapping or adjacent ranges become one, in code order. */
    public static List<kd.sdk.swc.hcdm.common.dto.stdtab.GradeRankValue> unionRangeByCode(List<kd.sdk.swc.hcdm.common.dto.stdtab.GradeRankValue> ranges) {
        List<kd.sdk.swc.hcdm.common.dto.stdtab.GradeRankValue> sorted = new ArrayList<>(ranges);
        sorted.sort(Comparator.comparingInt(kd.sdk.swc.hcdm.common.dto.stdtab.GradeRankValue::getStart));
        List<kd.sdk.swc.hcdm.common.dto.stdtab.GradeRankValue> merged = new ArrayList<>();
        for (kd.sdk.swc.hcdm.common.dto.stdtab.GradeRankValue r : sorted) {
            kd.sdk.swc.hcdm.common.dto.stdtab.GradeRankValue last = merged.isEmpty() ? null : merged.get(merged.size() - 1);
            // Ranges that overlap or touch are merged: [0,2] and [3,5] become [0,5], while [0,2]
            // and [4,5] stay apart.
            if (last != null && r.getStart() <= last.getEnd() + 1) {
                // Only copies in the merged list are changed, so the input ranges keep their
                // values.
                last.setEnd(Math.max(last.getEnd(), r.getEnd()));
            } else {
                kd.sdk.swc.hcdm.common.dto.stdtab.GradeRankValue copy = new kd.sdk.swc.hcdm.common.dto.stdtab.GradeRankValue();
                copy.setStart(r.getStart());
                copy.setEnd(r.getEnd());
                merged.add(copy);
            }
        }
        return merged;
    }

    /** The names of the ranges, e.g. "一等一档~二等二档、三等一档"; grades alone without ranks. */
    public static String getRangeNamesByRangeCode(List<kd.sdk.swc.hcdm.common.dto.stdtab.GradeRankValue> ranges, int carryBit,
        Map<Integer, String> gradeIndexNameMap, Map<Integer, String> rankIndexNameMap, Boolean isUseRank) {
        List<String> names = new ArrayList<>();
        for (kd.sdk.swc.hcdm.common.dto.stdtab.GradeRankValue r : unionRangeByCode(ranges)) {
            // With carryBit 3, code 4 is grade position 1 with rank position 1; a position missing
            // from a map gives empty text.
            String start = codeName(r.getStart(), carryBit, gradeIndexNameMap, rankIndexNameMap, isUseRank);
            String end = codeName(r.getEnd(), carryBit, gradeIndexNameMap, rankIndexNameMap, isUseRank);
            names.add(start.equals(end) ? start : start + "~" + end);
        }
        return String.join("、", names);
    }

    private static String codeName(int code, int carryBit, Map<Integer, String> grades, Map<Integer, String> ranks, Boolean isUseRank) {
        // Integer division gives the grade position and the remainder gives the rank position; for
        // example, carry 3 and code 7 give grade 2, rank 1.
        String grade = grades.getOrDefault(code / carryBit, "");
        // A null isUseRank counts as false, so only the grade name is returned.
        return Boolean.TRUE.equals(isUseRank) ? grade + ranks.getOrDefault(code % carryBit, "") : grade;
    }

    /** The grade/rank cells of the code ranges (ranks are the standard ranks; without ranks, grades alone). */
    public static List<kd.sdk.swc.hcdm.common.dto.stdtab.GradeRankValue> getCellsByRangeCode(List<kd.sdk.swc.hcdm.common.dto.stdtab.GradeRankValue> ranges,
        List<SalaryGradeEntity> grades, List<SalaryRankEntity> standardRanks) {
        List<SalaryGradeEntity> g = new ArrayList<>(grades);
        g.sort(Comparator.comparingInt(SalaryGradeEntity::getIndex));
        List<SalaryRankEntity> r = new ArrayList<>(standardRanks);
        r.sort(Comparator.comparingInt(SalaryRankEntity::getIndex));
        // The carry is the number of standard ranks, or 1 without ranks so that each code is one
        // grade. For example, 3 ranks and range [2,4] give grade 0 rank 2, then grade 1 rank 0,
        // then grade 1 rank 1.
        int carry = r.isEmpty() ? 1 : r.size();
        List<kd.sdk.swc.hcdm.common.dto.stdtab.GradeRankValue> cells = new ArrayList<>();
        for (kd.sdk.swc.hcdm.common.dto.stdtab.GradeRankValue range : ranges) {
            // Codes past the last grade end the range early, and a range whose start is above its
            // end yields no cells.
            for (int code = range.getStart(); code <= range.getEnd() && code / carry < g.size(); code++) {
                kd.sdk.swc.hcdm.common.dto.stdtab.GradeRankValue cell = new kd.sdk.swc.hcdm.common.dto.stdtab.GradeRankValue();
                cell.setGradeId(g.get(code / carry).getGradeId());
                cell.setRankId(r.isEmpty() ? null : r.get(code % carry).getRankId());
                cells.add(cell);
            }
        }
        return cells;
    }

    /** The grade of the name, or null. */
    public static SalaryGradeEntity getGradeByName(List<SalaryGradeEntity> grades, String name) {
        // Returns the first grade with that name, in list order.
        return grades.stream().filter(g -> g.getName().equals(name)).findFirst().orElse(null);
    }

    /**
     * When ids repeat, the entity later in the list replaces the earlier one; the two name maps
     * below work the same way for repeated names.
     */
    public static Map<Long, SalaryRankEntity> groupByRankIdentity(List<SalaryRankEntity> ranks) {
        Map<Long, SalaryRankEntity> map = new HashMap<>();
        ranks.forEach(r -> map.put(r.getRankId(), r));
        return map;
    }

    public static Map<String, SalaryGradeEntity> groupByGradeName(List<SalaryGradeEntity> grades) {
        Map<String, SalaryGradeEntity> map = new HashMap<>();
        grades.forEach(g -> map.put(g.getName(), g));
        return map;
    }

    public static Map<String, SalaryRankEntity> groupByRankName(List<SalaryRankEntity> ranks) {
        Map<String, SalaryRankEntity> map = new HashMap<>();
        ranks.forEach(r -> map.put(r.getName(), r));
        return map;
    }

    /** All parts of the range are filled (the ranks only when the table uses ranks). */
    public static boolean checkGradeRankNotEmpty(String beginGrade, String beginRank, String endGrade, String endRank, boolean useRank) {
        // A value counts as filled when it is neither null nor empty, so whitespace alone counts
        // as filled.
        boolean grades = beginGrade != null && !beginGrade.isEmpty() && endGrade != null && !endGrade.isEmpty();
        return useRank ? grades && beginRank != null && !beginRank.isEmpty() && endRank != null && !endRank.isEmpty() : grades;
    }

    /** The range from the start to the end grade (and standard rank) by name; no range when a name is unknown. */
    public static kd.sdk.swc.hcdm.common.dto.stdtab.match.GradeRankRangeRunTimeBean getRangeByGradeRankName(String beginGrade, String beginRank,
        String endGrade, String endRank, Map<String, SalaryGradeEntity> grades, Map<String, SalaryRankEntity> ranks, boolean useRank) {
        List<SalaryGradeEntity> sortedGrades = new ArrayList<>(grades.values());
        sortedGrades.sort(Comparator.comparingInt(SalaryGradeEntity::getIndex));
        // Only standard ranks take positions, so when ranks are used, a special rank name resolves
        // to no code and no range is made.
        List<SalaryRankEntity> stdRanks = fetchStandardRank(new ArrayList<>(ranks.values()));
        stdRanks.sort(Comparator.comparingInt(SalaryRankEntity::getIndex));
        // The carry is 1 when ranks are not used or none is standard, so the codes are then grade
        // positions.
        int carry = useRank && !stdRanks.isEmpty() ? stdRanks.size() : 1;
        kd.sdk.swc.hcdm.common.dto.stdtab.match.GradeRankRangeRunTimeBean bean = new kd.sdk.swc.hcdm.common.dto.stdtab.match.GradeRankRangeRunTimeBean();
        // The grade and rank counts are set even when no range is added.
        bean.setGradeNum(sortedGrades.size());
        bean.setRankNum(stdRanks.size());
        Integer start = code(beginGrade, beginRank, grades, ranks, sortedGrades, stdRanks, carry, useRank);
        Integer end = code(endGrade, endRank, grades, ranks, sortedGrades, stdRanks, carry, useRank);
        // With 2 standard ranks, grade positions 1 to 3 and rank positions 0 to 1 give the range
        // [2,7]; a range is added only when both ends resolve.
        if (start != null && end != null) {
            kd.sdk.swc.hcdm.common.dto.stdtab.GradeRankValue range = new kd.sdk.swc.hcdm.common.dto.stdtab.GradeRankValue();
            range.setStart(start);
            range.setEnd(end);
            bean.getRangeCodeArr().add(range);
        }
        return bean;
    }

    private static Integer code(String grade, String rank, Map<String, SalaryGradeEntity> grades, Map<String, SalaryRankEntity> ranks,
        List<SalaryGradeEntity> sortedGrades, List<SalaryRankEntity> stdRanks, int carry, boolean useRank) {
        // An unknown grade name yields position -1, and so no code.
        int g = sortedGrades.indexOf(grades.get(grade));
        // Without ranks the rank part is 0, whatever rank name is passed.
        int r = useRank ? stdRanks.indexOf(ranks.get(rank)) : 0;
        return g < 0 || r < 0 ? null : g * carry + r;
    }

    public static boolean isGradeRankBeginLargerThanEndForImport(kd.sdk.swc.hcdm.common.dto.stdtab.match.GradeRankRangeRunTimeBean bean) {
        // True when any range runs backwards; a bean with no ranges gives false.
        return bean.getRangeCodeArr().stream().anyMatch(r -> r.getStart() > r.getEnd());
    }

    /** Sorts the grades by their order: 1 ascending, else descending. */
    public static void sortGradeList(List<SalaryGradeEntity> grades, int order) {
        // Any order value other than 1, including 0, sorts the grades in descending order.
        grades.sort(order == 1 ? Comparator.comparingInt(SalaryGradeEntity::getIndex) : Comparator.comparingInt(SalaryGradeEntity::getIndex).reversed());
    }

    /** Every grade with every rank (the grade alone when there are no ranks). */
    public static List<kd.sdk.swc.hcdm.common.dto.stdtab.GradeRankKey> getAllGradeRankKeyList(List<SalaryGradeEntity> grades, List<SalaryRankEntity> ranks) {
        List<kd.sdk.swc.hcdm.common.dto.stdtab.GradeRankKey> keys = new ArrayList<>();
        for (SalaryGradeEntity g : grades) {
            // With no ranks each grade gets one key with a null rank; otherwise there is one key
            // per rank, grades outer and ranks inner, in the lists' order.
            if (ranks.isEmpty()) {
                keys.add(new kd.sdk.swc.hcdm.common.dto.stdtab.GradeRankKey(g, null));
            }
            ranks.forEach(r -> keys.add(new kd.sdk.swc.hcdm.common.dto.stdtab.GradeRankKey(g, r)));
        }
        return keys;
    }

    /** Sorts by grade, then rank: 1 ascending, else descending. */
    public static void sortGradeRankKeyList(List<kd.sdk.swc.hcdm.common.dto.stdtab.GradeRankKey> keys, int gradeOrder, int rankOrder) {
        Comparator<kd.sdk.swc.hcdm.common.dto.stdtab.GradeRankKey> byGrade = Comparator.comparingInt(k -> k.getGradeEntity().getIndex());
        // Keys without a rank sort as rank index 0.
        Comparator<kd.sdk.swc.hcdm.common.dto.stdtab.GradeRankKey> byRank = Comparator.comparingInt(k -> k.getRankEntity() == null ? 0 : k.getRankEntity().getIndex());
        // Grade and rank directions are set separately, so grades can ascend while ranks within
        // each grade descend.
        keys.sort((gradeOrder == 1 ? byGrade : byGrade.reversed()).thenComparing(rankOrder == 1 ? byRank : byRank.reversed()));
    }
}
