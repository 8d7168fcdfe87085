/*
 * Answers salary-standard queries by loading the saved table and scanning its entries.
 * salarystditem holds item settings, gradeentry and rankentry hold the axes, and salarystddata_a
 * holds cells of item, grade, rank, count and amount; contrastps and contrastsumdata hold
 * comparison properties and ranges. The private helpers std, rows, grades, ranks and cells turn a
 * table id into sorted axes and cell DTOs, and most public methods are loops over them. Grade-rank
 * ranges are bit strings. One overload reads comma-separated segments as 1-based positions, while
 * the others read one flat, grade-major string against the table's sorted grades and ranks.
 * calculateIsOverStandard reuses matchStdTableData, and revisionStdTableData is the only method
 * that saves.
 */
package kd.swc.hcdm.business.application.sdkservice;

import kd.sdk.swc.hcdm.common.dto.stdtab.match.StdItemUseRankResult;
import kd.sdk.swc.hcdm.common.dto.stdtab.match.StdItemUseRankParam;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryRankEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryGradeEntity;
import java.util.Map;
import java.util.Collection;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.sdk.swc.hcdm.common.dto.stdtab.GradeRankValue;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStdDataEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.StdRangeNameFormatParam;
import kd.sdk.swc.hcdm.common.dto.stdtab.StdTableDataQueryParam;
import kd.sdk.swc.hcdm.common.dto.stdtab.match.AccurateMatchParam;
import kd.sdk.swc.hcdm.common.dto.stdtab.match.OverStandardParam;
import kd.sdk.swc.hcdm.common.dto.stdtab.match.SalaryCountAmountMatchParam;
import kd.sdk.swc.hcdm.common.dto.stdtab.match.StdItemIsUseRankParam;
import kd.sdk.swc.hcdm.common.dto.stdtab.match.StdTableGradeRankRangeMatchParam;
import kd.sdk.swc.hcdm.common.enums.OverStandardEnum;
import kd.sdk.swc.hcdm.common.enums.SalaryItemLabelEnum;
import java.util.LinkedHashMap;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hcdm.business.internal.spi.IStdTableSpiService;
import kd.sdk.swc.hcdm.common.dto.stdtab.match.StdTableDataMatchParam;
import kd.sdk.swc.hcdm.common.dto.stdtab.match.StdTableDataMatchResult;
import kd.sdk.swc.hcdm.common.enums.StdItemUseRankRangeEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪酬标准表服务：从保存的标准表（hcdm_salarystandard）的标准数据中匹配金额
 */
public class StdTableSpiServiceImpl implements IStdTableSpiService {
    /**
     * Resource project passed to ResManager for the localised messages.
     */
    private static final String PROJECT = "swc-hcdm-business";

    @Override
    public List<StdTableDataMatchResult> matchStdTableData(List<StdTableDataMatchParam> params) {
        List<StdTableDataMatchResult> results = new ArrayList<>(params.size());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_salarystandard");
        for (StdTableDataMatchParam param : params) {
            StdTableDataMatchResult result = new StdTableDataMatchResult();
            result.setParam(param);
            // Each param triggers its own query, even when table ids repeat.
            DynamicObject std = helper.queryOne(new QFilter[] {new QFilter("id", "=", param.getStdTableId())});
            if (std == null) {
                result.setMessage(ResManager.loadKDString("薪酬标准表不存在。", "StdTableSpiServiceImpl_0", PROJECT));
            } else if (usesRank(std, param.getStdItemId()) && zero(param.getRankId()) && !param.isSkipUseRankCheck()) {
                result.setMessage(ResManager.loadKDString("定调薪项目使用薪档，请选择薪档。", "StdTableSpiServiceImpl_1", PROJECT));
            } else {
                // Success does not mean an amount was found. The amount stays unset when no cell
                // has exactly this grade and rank.
                result.setSuccess(true);
                result.setCurrency(std.getLong("currency.id"));
                for (DynamicObject row : std.getDynamicObjectCollection("salarystddata_a")) {
                    // Only cells of this item and grade are scanned, and null item or grade ids
                    // compare as 0.
                    if (row.getLong("dataitem.id") == value(param.getStdItemId()) && row.getLong("datagrade.id") == value(param.getGradeId())) {
                        BigDecimal amount = row.getBigDecimal("amount");
                        // The exact rank supplies the amount. This happens before the null check,
                        // so an empty cell yields a null amount.
                        if (row.getLong("datarank.id") == value(param.getRankId())) {
                            result.setAmount(amount);
                        }
                        if (amount == null) {
                            continue;
                        }
                        // Min and max span every non-empty cell of the grade across all its ranks.
                        // For example, ranks priced 100, 150 and 200 give min 100 and max 200.
                        result.setGradeMinAmount(result.getGradeMinAmount() == null || amount.compareTo(result.getGradeMinAmount()) < 0 ? amount : result.getGradeMinAmount());
                        result.setGradeMaxAmount(result.getGradeMaxAmount() == null || amount.compareTo(result.getGradeMaxAmount()) > 0 ? amount : result.getGradeMaxAmount());
                    }
                }
                if (result.getGradeMinAmount() != null) {
                    // Middle is the mean of min and max at two decimals, rounded half up; for
                    // example, 100 and 201 give 150.50. It is skipped when no cell has an amount.
                    result.setGradeMiddleAmount(result.getGradeMinAmount().add(result.getGradeMaxAmount()).divide(BigDecimal.valueOf(2), 2, RoundingMode.HALF_UP));
                }
            }
            results.add(result);
        }
        return results;
    }

    private static boolean usesRank(DynamicObject std, Long itemId) {
        // An item uses ranks unless its userankrange is the NO code. An item absent from the
        // table, or a null table, counts as not using ranks.
        for (DynamicObject item : rows(std, "salarystditem")) {
            if (item.getLong("salaryitem.id") == value(itemId)) {
                return !StdItemUseRankRangeEnum.NO.getCode().equals(item.getString("userankrange"));
            }
        }
        return false;
    }

    private static boolean zero(Long id) {
        return value(id) == 0L;
    }

    /**
     * Null ids are treated as 0 everywhere, so a null parameter only matches entries whose id is
     * 0.
     */
    private static long value(Long id) {
        return id == null ? 0L : id;
    }

    @Override
    public List<StdItemUseRankResult> getStdItemUseRankIds(List<StdItemUseRankParam> params) {
        List<StdItemUseRankResult> results = new ArrayList<>(params.size());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_salarystandard");
        for (StdItemUseRankParam param : params) {
            StdItemUseRankResult result = new StdItemUseRankResult();
            result.setStdTableId(param.getStdTableId());
            result.setStdItemId(param.getStdItemId());
            List<Long> rankIds = new ArrayList<>();
            // A null table id or a table that cannot be loaded gives an empty list.
            DynamicObject std = param.getStdTableId() == null ? null : helper.loadSingle(param.getStdTableId());
            for (DynamicObject item : std == null ? new ArrayList<DynamicObject>() : std.getDynamicObjectCollection("salarystditem")) {
                if (item.getLong("salaryitem.id") != value(param.getStdItemId())) {
                    continue;
                }
                String range = item.getString("userankrange");
                // APPOINT takes the item's own chosen ranks. Any other code except NO takes every
                // rank of the table, in rankentry order.
                if (StdItemUseRankRangeEnum.APPOINT.getCode().equals(range)) {
                    item.getDynamicObjectCollection("itemuserank").forEach(r -> rankIds.add(r.getLong("fbasedataid.id")));
                } else if (!StdItemUseRankRangeEnum.NO.getCode().equals(range)) {
                    std.getDynamicObjectCollection("rankentry").forEach(r -> rankIds.add(r.getLong("rank.id")));
                }
            }
            result.setRankIds(rankIds);
            results.add(result);
        }
        return results;
    }

    @Override
    public Map<Long, List<Long>> convertBinaryStringToIdMap(String gradeRankRange, List<SalaryGradeEntity> grades, List<SalaryRankEntity> ranks) {
        Map<Long, List<Long>> result = new LinkedHashMap<>();
        // Missing inputs or an empty rank list give an empty map, which also prevents division by
        // zero below.
        if (gradeRankRange == null || grades == null || ranks == null || ranks.isEmpty()) {
            return result;
        }
        // Position i maps to grade i / rankCount and rank i % rankCount, grade by grade. For
        // example, with 3 ranks, "010001" selects grade 0, rank 1 at i=1 and grade 1, rank 2 at
        // i=5. Characters beyond grades times ranks are ignored.
        for (int i = 0; i < gradeRankRange.length() && i / ranks.size() < grades.size(); i++) {
            // Only '1' selects a cell; any other character is skipped.
            if (gradeRankRange.charAt(i) == '1') {
                // Keys appear in grade-list order, because i only rises.
                result.computeIfAbsent(grades.get(i / ranks.size()).getGradeId(), k -> new ArrayList<>()).add(ranks.get(i % ranks.size()).getRankId());
            }
        }
        return result;
    }

    private static DynamicObject std(Long id) {
        // A null id gives null; rows then turns a null table into an empty list.
        return id == null ? null : new SWCDataServiceHelper("hcdm_salarystandard").loadSingle(id);
    }

    private static List<DynamicObject> rows(DynamicObject std, String entry) {
        return std == null ? new ArrayList<>() : std.getDynamicObjectCollection(entry);
    }

    @Override
    public Map<Long, List<Map<String, Object>>> getStdTableContrastProp(List<Long> stdTableIds, String entity) {
        Map<Long, List<Map<String, Object>>> result = new LinkedHashMap<>();
        for (Long id : stdTableIds) {
            List<Map<String, Object>> props = new ArrayList<>();
            for (DynamicObject row : rows(std(id), "contrastps")) {
                // A null or empty entity returns every property. Otherwise the property's entity
                // object must match by id or by number, both compared as strings.
                if (entity == null || entity.isEmpty() || entity.equals(row.getString("propconfig.entityobject.id"))
                    || entity.equals(row.getString("propconfig.entityobject.number"))) {
                    Map<String, Object> prop = new LinkedHashMap<>();
                    prop.put("id", row.getLong("propconfig.id"));
                    prop.put("number", row.getString("propconfig.number"));
                    prop.put("name", row.getString("propconfig.name"));
                    prop.put("queryfields", row.getString("propconfig.queryfields"));
                    props.add(prop);
                }
            }
            // Each requested id gets an entry, which is empty when the table is missing.
            result.put(id, props);
        }
        return result;
    }

    @Override
    public List<Boolean> matchStdTableGradeRankRange(List<StdTableGradeRankRangeMatchParam> params) {
        List<Boolean> results = new ArrayList<>(params.size());
        for (StdTableGradeRankRangeMatchParam param : params) {
            // Decodes the flat range against the table's own sorted axes, then looks for the rank
            // among the grade's selected ranks. A grade with nothing selected gives false.
            List<Long> ranks = convertBinaryStringToIdMap(param.getGradeRankRange(), param.getStdTableId()).get(param.getGradeId());
            results.add(ranks != null && ranks.contains(param.getRankId()));
        }
        return results;
    }

    @Override
    public List<String> calculateIsOverStandard(List<OverStandardParam> params) {
        List<String> results = new ArrayList<>(params.size());
        for (OverStandardParam param : params) {
            StdTableDataMatchParam match = new StdTableDataMatchParam();
            match.setStdTableId(param.getStdTableId());
            match.setStdItemId(param.getStdItemId());
            match.setGradeId(param.getGradeId());
            match.setRankId(param.getRankId());
            // The rank check is skipped because only the grade's min and max are needed, not an
            // exact cell.
            match.setSkipUseRankCheck(true);
            StdTableDataMatchResult std = matchStdTableData(java.util.Collections.singletonList(match)).get(0);
            BigDecimal amount = param.getAmount();
            // A missing amount, or a grade with no priced cell, gives null rather than a code.
            if (amount == null || std.getGradeMinAmount() == null) {
                results.add(null);
            } else if (amount.compareTo(std.getGradeMaxAmount()) > 0) {
                results.add(OverStandardEnum.UPPER_LIMIT.getCode());
            } else {
                results.add(amount.compareTo(std.getGradeMinAmount()) < 0 ? OverStandardEnum.BELOW_LIMIT.getCode() : null);
            }
        }
        return results;
    }

    @Override
    public Map<Integer, List<Integer>> convertBinaryStringToIdMap(String gradeRankRange) {
        Map<Integer, List<Integer>> result = new LinkedHashMap<>();
        String[] segments = gradeRankRange == null ? new String[0] : gradeRankRange.split(",");
        // Segments are grades and characters are ranks, both as 1-based positions rather than ids.
        // For example, "10,011" gives {1=[1], 2=[2,3]}. A segment with no '1' gets no key.
        for (int g = 0; g < segments.length; g++) {
            for (int r = 0; r < segments[g].length(); r++) {
                if (segments[g].charAt(r) == '1') {
                    result.computeIfAbsent(g + 1, k -> new ArrayList<>()).add(r + 1);
                }
            }
        }
        return result;
    }

    @Override
    public Map<Long, List<Long>> convertBinaryStringToIdMap(String gradeRankRange, Long stdTableVid) {
        // The same table supplies both axes, so positions follow its sorted gradeindex and
        // rankindex.
        DynamicObject std = std(stdTableVid);
        return convertBinaryStringToIdMap(gradeRankRange, grades(std), ranks(std));
    }

    private static List<SalaryGradeEntity> grades(DynamicObject std) {
        List<SalaryGradeEntity> grades = new ArrayList<>();
        for (DynamicObject row : rows(std, "gradeentry")) {
            SalaryGradeEntity grade = new SalaryGradeEntity();
            // This line is reached only when rows returned entries, so a null table never gets
            // here.
            grade.setStdTableId(std.getLong("id"));
            grade.setGradeId(row.getLong("grade.id"));
            grade.setIndex(row.getInt("gradeindex"));
            grade.setNumber(row.getString("grade.number"));
            grade.setName(row.getString("grade.name"));
            grades.add(grade);
        }
        // Sorting by index gives the order that the bit-string positions follow.
        grades.sort(java.util.Comparator.comparingInt(SalaryGradeEntity::getIndex));
        return grades;
    }

    private static List<SalaryRankEntity> ranks(DynamicObject std) {
        List<SalaryRankEntity> ranks = new ArrayList<>();
        for (DynamicObject row : rows(std, "rankentry")) {
            SalaryRankEntity rank = new SalaryRankEntity();
            rank.setStdTableId(std.getLong("id"));
            rank.setRankId(row.getLong("rank.id"));
            rank.setIndex(row.getInt("rankindex"));
            rank.setNumber(row.getString("rank.number"));
            rank.setName(row.getString("rank.name"));
            ranks.add(rank);
        }
        // Ranks use the same ordering rule as grades.
        ranks.sort(java.util.Comparator.comparingInt(SalaryRankEntity::getIndex));
        return ranks;
    }

    private static List<SalaryStdDataEntity> cells(DynamicObject std, Long itemId) {
        List<SalaryStdDataEntity> cells = new ArrayList<>();
        for (DynamicObject row : rows(std, "salarystddata_a")) {
            // A null item id keeps every cell.
            if (itemId == null || row.getLong("dataitem.id") == itemId) {
                SalaryStdDataEntity cell = new SalaryStdDataEntity(std.getLong("id"), row.getLong("dataitem.id"), row.getLong("datagrade.id"),
                    row.getLong("datarank.id"), row.getBigDecimal("salarycount"), row.getBigDecimal("amount"), null, null);
                cell.setStdTableId(std.getLong("id"));
                cells.add(cell);
            }
        }
        return cells;
    }

    private static boolean same(BigDecimal a, BigDecimal b) {
        // Null on either side never matches. compareTo ignores scale, so 100 and 100.00 count as
        // the same.
        return a != null && b != null && a.compareTo(b) == 0;
    }

    @Override
    public List<SalaryStdDataEntity> accurateMatchByStrategy(List<AccurateMatchParam> params) {
        List<SalaryStdDataEntity> results = new ArrayList<>(params.size());
        for (AccurateMatchParam param : params) {
            SalaryStdDataEntity found = null;
            for (SalaryStdDataEntity cell : cells(std(param.getStdTableId()), param.getStdItemId())) {
                BigDecimal amount = cell.getAmount();
                // Cells without an amount are skipped, and a param without an amount gets null.
                if (amount == null || param.getAmount() == null) {
                    continue;
                }
                // An exact amount always fits. Otherwise, strategy 1 takes the largest amount
                // below the target and strategy 2 the smallest amount above it; any other strategy
                // accepts exact matches only.
                boolean fits = same(amount, param.getAmount())
                    || "1".equals(param.getStrategy()) && amount.compareTo(param.getAmount()) < 0 && (found == null || amount.compareTo(found.getAmount()) > 0)
                    || "2".equals(param.getStrategy()) && amount.compareTo(param.getAmount()) > 0 && (found == null || amount.compareTo(found.getAmount()) < 0);
                // An exact match, once held, is never replaced, so the first exact cell wins. For
                // example, with a target of 150 and cells 100, 140 and 160, strategy 1 ends on 140
                // and strategy 2 on 160.
                if (fits && (found == null || !same(found.getAmount(), param.getAmount()))) {
                    found = cell;
                }
            }
            results.add(found);
        }
        return results;
    }

    private static Map<Long, List<Long>> itemIds(List<Long> stdTableIds, Boolean special) {
        Map<Long, List<Long>> result = new LinkedHashMap<>();
        for (Long id : stdTableIds) {
            List<Long> items = new ArrayList<>();
            for (DynamicObject row : rows(std(id), "salarystditem")) {
                // A null special keeps every item. true keeps only items whose type equals the
                // SPECIAL code, and false keeps only the others.
                if (special == null || special == SalaryItemLabelEnum.SPECIAL.getCode().equals(row.getString("salaryitem.type"))) {
                    items.add(row.getLong("salaryitem.id"));
                }
            }
            result.put(id, items);
        }
        return result;
    }

    @Override
    public Map<Long, List<Long>> getSalaryItemIds(List<Long> stdTableIds) {
        return itemIds(stdTableIds, false);
    }

    @Override
    public Map<Long, List<Long>> getSalarySpecialItemIds(List<Long> stdTableIds) {
        return itemIds(stdTableIds, true);
    }

    @Override
    public Map<Long, List<Long>> getSalaryStdAndSpItemIds(List<Long> stdTableIds) {
        return itemIds(stdTableIds, null);
    }

    @Override
    public Map<Long, List<SalaryGradeEntity>> getGradeEntity(List<Long> stdTableIds) {
        Map<Long, List<SalaryGradeEntity>> result = new LinkedHashMap<>();
        // A table that cannot be loaded gets an empty list.
        stdTableIds.forEach(id -> result.put(id, grades(std(id))));
        return result;
    }

    @Override
    public Map<Long, List<SalaryRankEntity>> getRankEntity(List<Long> stdTableIds) {
        Map<Long, List<SalaryRankEntity>> result = new LinkedHashMap<>();
        stdTableIds.forEach(id -> result.put(id, ranks(std(id))));
        return result;
    }

    @Override
    public Map<Long, List<Long>> getStdItemUseGradeIds(long stdTableId) {
        Map<Long, List<Long>> result = new LinkedHashMap<>();
        // Every item with cells gets a key, even when none of its cells has an amount; its list is
        // then empty.
        for (SalaryStdDataEntity cell : cells(std(stdTableId), null)) {
            List<Long> grades = result.computeIfAbsent(cell.getItemId(), k -> new ArrayList<>());
            // Grade ids are deduplicated with a list scan, keeping first-seen order.
            if (cell.getAmount() != null && !grades.contains(cell.getGradeId())) {
                grades.add(cell.getGradeId());
            }
        }
        return result;
    }

    @Override
    public Map<Long, Map<Long, List<Long>>> getStdItemUseGradeIds(List<Long> stdTableIds) {
        Map<Long, Map<Long, List<Long>>> result = new LinkedHashMap<>();
        stdTableIds.forEach(id -> result.put(id, getStdItemUseGradeIds(id.longValue())));
        return result;
    }

    @Override
    public List<Long> getStdItemUseRankIds(Long stdTableVid, Long stdItemId) {
        StdItemUseRankParam param = new StdItemUseRankParam();
        param.setStdTableId(stdTableVid);
        param.setStdItemId(stdItemId);
        // Wraps the batch method for a single item, returning an empty list when nothing applies.
        return getStdItemUseRankIds(java.util.Collections.singletonList(param)).get(0).getRankIds();
    }

    @Override
    public List<Boolean> getItemIsUseRank(List<StdItemIsUseRankParam> params) {
        List<Boolean> results = new ArrayList<>(params.size());
        params.forEach(p -> results.add(usesRank(std(p.getStdTableId()), p.getStdItemId())));
        return results;
    }

    @Override
    public String convertBinaryStringToShow(String gradeRankRange, boolean isUseRank) {
        StringJoiner show = new StringJoiner(";");
        // Shows 1-based positions. For example, "10,011" gives 1(1);2(2,3) with ranks and 1;2
        // without.
        convertBinaryStringToIdMap(gradeRankRange).forEach((g, r) -> show.add(isUseRank ? g + "(" + r.stream().map(String::valueOf)
            .collect(Collectors.joining(",")) + ")" : String.valueOf(g)));
        return show.toString();
    }

    @Override
    public String convertBinaryStringToShow(String gradeRankRange, List<SalaryGradeEntity> grades, List<SalaryRankEntity> ranks, boolean isUseRank) {
        Map<Long, String> names = new java.util.HashMap<>();
        ranks.forEach(r -> names.put(r.getRankId(), r.getName()));
        StringJoiner show = new StringJoiner(";");
        Map<Long, List<Long>> map = convertBinaryStringToIdMap(gradeRankRange, grades, ranks);
        // Grades are listed in the given list's order, and only if selected. Rank ids are shown by
        // the names taken from the ranks list.
        grades.stream().filter(g -> map.containsKey(g.getGradeId())).forEach(g -> show.add(isUseRank ? g.getName() + "("
            + map.get(g.getGradeId()).stream().map(names::get).collect(Collectors.joining(",")) + ")" : g.getName()));
        return show.toString();
    }

    @Override
    public List<List<SalaryStdDataEntity>> matchTableRangeBySalaryCountOrAmount(List<SalaryCountAmountMatchParam> params) {
        List<List<SalaryStdDataEntity>> results = new ArrayList<>(params.size());
        for (SalaryCountAmountMatchParam param : params) {
            // salaryCount takes priority: when it is set, cells match on count alone and amount is
            // ignored; otherwise they match on amount. Both use numeric equality, so a null target
            // matches nothing.
            results.add(cells(std(param.getStdTableId()), param.getStdItemId()).stream().filter(c -> param.getSalaryCount() != null
                ? same(c.getSalaryCount(), param.getSalaryCount()) : same(c.getAmount(), param.getAmount())).collect(Collectors.toList()));
        }
        return results;
    }

    private static Map<Long, Map<String, Object>> info(String entity, Collection<Long> ids) {
        Map<Long, Map<String, Object>> result = new LinkedHashMap<>();
        // One query covers all ids. Ids not found are absent from the result, whose order follows
        // the rows returned.
        for (DynamicObject row : new SWCDataServiceHelper(entity).query("id,number,name", new QFilter[] {new QFilter("id", "in", ids)})) {
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("id", row.getLong("id"));
            info.put("number", row.getString("number"));
            info.put("name", row.getString("name"));
            result.put(row.getLong("id"), info);
        }
        return result;
    }

    @Override
    public Map<Long, Map<String, Object>> getGradeInfo(Collection<Long> gradeIds) {
        return info("hsbs_salarygrade", gradeIds);
    }

    @Override
    public Map<Long, Map<String, Object>> getRankInfo(Collection<Long> rankIds) {
        return info("hsbs_salaryrank", rankIds);
    }

    @Override
    public Map<Long, List<SalaryStdDataEntity>> getStdTableData(List<StdTableDataQueryParam> params) {
        Map<Long, List<SalaryStdDataEntity>> result = new LinkedHashMap<>();
        for (StdTableDataQueryParam param : params) {
            // A null or empty item list keeps every cell, and a repeated table id overwrites its
            // earlier entry.
            result.put(param.getStdTableId(), cells(std(param.getStdTableId()), null).stream()
                .filter(c -> param.getItemIds() == null || param.getItemIds().isEmpty() || param.getItemIds().contains(c.getItemId()))
                .collect(Collectors.toList()));
        }
        return result;
    }

    @Override
    public Map<Long, Map<Long, Boolean>> getItemIsUseRank(Map<Long, List<Long>> stdTableItemIds) {
        Map<Long, Map<Long, Boolean>> result = new LinkedHashMap<>();
        stdTableItemIds.forEach((id, items) -> {
            // Each table is loaded once and reused for all of its items.
            DynamicObject std = std(id);
            Map<Long, Boolean> uses = new LinkedHashMap<>();
            items.forEach(item -> uses.put(item, usesRank(std, item)));
            result.put(id, uses);
        });
        return result;
    }

    @Override
    public Map<Long, String> getStdRangeNameByRangeId(List<StdRangeNameFormatParam> params) {
        Map<Long, String> result = new LinkedHashMap<>();
        for (StdRangeNameFormatParam param : params) {
            for (DynamicObject row : rows(std(param.getStdTableId()), "contrastsumdata")) {
                // rangecode holds JSON for a list of grade-rank pairs, and only the entry whose id
                // equals rangeId is formatted.
                if (row.getLong("id") == value(param.getRangeId()) && row.getString("rangecode") != null) {
                    List<GradeRankValue> cells = com.alibaba.fastjson.JSON.parseArray(row.getString("rangecode"), GradeRankValue.class);
                    // Grade and rank names are fetched in two batched queries per range.
                    Map<Long, Map<String, Object>> grades = getGradeInfo(cells.stream().map(GradeRankValue::getGradeId).collect(Collectors.toList()));
                    Map<Long, Map<String, Object>> ranks = getRankInfo(cells.stream().map(GradeRankValue::getRankId).collect(Collectors.toList()));
                    // Each pair shows as the grade name followed directly by the rank name, and
                    // pairs are joined with commas. A rank that cannot be found adds nothing.
                    result.put(param.getRangeId(), cells.stream().map(c -> grades.getOrDefault(c.getGradeId(), new java.util.HashMap<>()).get("name")
                        + (ranks.containsKey(c.getRankId()) ? String.valueOf(ranks.get(c.getRankId()).get("name")) : ""))
                        .collect(Collectors.joining(",")));
                }
            }
        }
        return result;
    }

    @Override
    public Map<String, Object> getStdTableVersionInfo(long stdTableId) {
        Map<String, Object> info = new LinkedHashMap<>();
        DynamicObject std = std(stdTableId);
        if (std != null) {
            // These header fields are copied as stored; a missing table gives an empty map.
            for (String key : new String[] {"id", "number", "name", "type", "status", "enable", "firstbsed"}) {
                info.put(key, std.get(key));
            }
            // Currency and country are returned as ids, not objects.
            info.put("currency", std.getLong("currency.id"));
            info.put("country", std.getLong("country.id"));
        }
        return info;
    }

    @Override
    public Map<Long, Integer> revisionStdTableData(List<SalaryStdDataEntity> cells) {
        Map<Long, Integer> result = new LinkedHashMap<>();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_salarystandard");
        // Cells are grouped by table in first-seen order, so each table is loaded and saved once.
        for (Map.Entry<Long, List<SalaryStdDataEntity>> table : cells.stream()
            .collect(Collectors.groupingBy(SalaryStdDataEntity::getStdTableId, LinkedHashMap::new, Collectors.toList())).entrySet()) {
            DynamicObject std = std(table.getKey());
            int count = 0;
            for (SalaryStdDataEntity cell : table.getValue()) {
                for (DynamicObject row : rows(std, "salarystddata_a")) {
                    // A cell matches on item, grade and rank together, with null ids as 0. Every
                    // matching row is updated and counted, and input cells with no matching row
                    // are skipped.
                    if (row.getLong("dataitem.id") == value(cell.getItemId()) && row.getLong("datagrade.id") == value(cell.getGradeId())
                        && row.getLong("datarank.id") == value(cell.getRankId())) {
                        // Both amount and salary count are overwritten, including with null.
                        row.set("amount", cell.getAmount());
                        row.set("salarycount", cell.getSalaryCount());
                        count++;
                    }
                }
            }
            // A table with no matched row is not saved but still reports 0.
            if (count > 0) {
                helper.saveOne(std);
            }
            result.put(table.getKey(), count);
        }
        return result;
    }
}
