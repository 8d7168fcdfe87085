package kd.sdk.swc.hcdm.business.internal.spi;

import kd.sdk.swc.hcdm.common.dto.stdtab.match.StdItemUseRankResult;
import kd.sdk.swc.hcdm.common.dto.stdtab.match.StdItemUseRankParam;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryRankEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryGradeEntity;
import java.util.Map;
import java.util.Collection;

import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStdDataEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.StdRangeNameFormatParam;
import kd.sdk.swc.hcdm.common.dto.stdtab.StdTableDataQueryParam;
import kd.sdk.swc.hcdm.common.dto.stdtab.match.AccurateMatchParam;
import kd.sdk.swc.hcdm.common.dto.stdtab.match.OverStandardParam;
import kd.sdk.swc.hcdm.common.dto.stdtab.match.SalaryCountAmountMatchParam;
import kd.sdk.swc.hcdm.common.dto.stdtab.match.StdItemIsUseRankParam;
import kd.sdk.swc.hcdm.common.dto.stdtab.match.StdTableGradeRankRangeMatchParam;
import java.util.List;

import kd.sdk.swc.hcdm.common.dto.stdtab.match.StdTableDataMatchParam;
import kd.sdk.swc.hcdm.common.dto.stdtab.match.StdTableDataMatchResult;
import kd.swc.hcdm.business.application.sdkservice.StdTableSpiServiceImpl;

/**
 * 薪酬标准表服务
 */
public interface IStdTableSpiService {

    static IStdTableSpiService get() {
        return new StdTableSpiServiceImpl();
    }

    /** The standard amount of each item on its grade and rank, one result per parameter. */
    List<StdTableDataMatchResult> matchStdTableData(List<StdTableDataMatchParam> params);

    /** The ranks each item uses in its table (none when it uses no rank), one result per parameter. */
    List<StdItemUseRankResult> getStdItemUseRankIds(List<StdItemUseRankParam> params);

    /**
     * A grade-rank range kept as a binary string, one character per grade and rank in index order ("1": in the range),
     * as the ranks of each grade in it.
     */
    Map<Long, List<Long>> convertBinaryStringToIdMap(String gradeRankRange, List<SalaryGradeEntity> grades, List<SalaryRankEntity> ranks);

    /** The contrast properties of each table (id, number, name, query fields), only those of the entity when one is given. */
    Map<Long, List<Map<String, Object>>> getStdTableContrastProp(List<Long> stdTableIds, String entity);

    /** Whether each grade and rank lies in the range of its table. */
    List<Boolean> matchStdTableGradeRankRange(List<StdTableGradeRankRangeMatchParam> params);

    /** How each amount stands to its grade's interval: the OverStandardEnum code, null when within. */
    List<String> calculateIsOverStandard(List<OverStandardParam> params);

    /** A range with one segment per grade (separated by commas) as the rank indexes of each grade index, both from 1. */
    Map<Integer, List<Integer>> convertBinaryStringToIdMap(String gradeRankRange);

    /** A range as the ranks of each grade of the table. */
    Map<Long, List<Long>> convertBinaryStringToIdMap(String gradeRankRange, Long stdTableVid);

    /** The cell of each item whose amount matches, by the strategy of the parameter (null when none). */
    List<SalaryStdDataEntity> accurateMatchByStrategy(List<AccurateMatchParam> params);

    /** The standard items of each table. */
    Map<Long, List<Long>> getSalaryItemIds(List<Long> stdTableIds);

    /** The auxiliary (special) items of each table. */
    Map<Long, List<Long>> getSalarySpecialItemIds(List<Long> stdTableIds);

    /** All items of each table. */
    Map<Long, List<Long>> getSalaryStdAndSpItemIds(List<Long> stdTableIds);

    Map<Long, List<SalaryGradeEntity>> getGradeEntity(List<Long> stdTableIds);

    Map<Long, List<SalaryRankEntity>> getRankEntity(List<Long> stdTableIds);

    /** The grades each item of the table has data on. */
    Map<Long, List<Long>> getStdItemUseGradeIds(long stdTableId);

    Map<Long, Map<Long, List<Long>>> getStdItemUseGradeIds(List<Long> stdTableIds);

    List<Long> getStdItemUseRankIds(Long stdTableVid, Long stdItemId);

    /** Whether each item uses ranks in its table. */
    List<Boolean> getItemIsUseRank(List<StdItemIsUseRankParam> params);

    /** A range shown as grade indexes with their rank indexes ("1(1,2);2(2)"), or grade indexes alone. */
    String convertBinaryStringToShow(String gradeRankRange, boolean isUseRank);

    /** A range shown as grade names with their rank names, or grade names alone. */
    String convertBinaryStringToShow(String gradeRankRange, List<SalaryGradeEntity> grades, List<SalaryRankEntity> ranks, boolean isUseRank);

    /** The cells of each item with the salary points given, or else the amount given. */
    List<List<SalaryStdDataEntity>> matchTableRangeBySalaryCountOrAmount(List<SalaryCountAmountMatchParam> params);

    Map<Long, Map<String, Object>> getGradeInfo(Collection<Long> gradeIds);

    Map<Long, Map<String, Object>> getRankInfo(Collection<Long> rankIds);

    /** The cells of each table, of the items asked for (all when none). */
    Map<Long, List<SalaryStdDataEntity>> getStdTableData(List<StdTableDataQueryParam> params);

    /** Whether each item of each table uses ranks. */
    Map<Long, Map<Long, Boolean>> getItemIsUseRank(Map<Long, List<Long>> stdTableItemIds);

    /** The name of each contrast row's range (its grades and ranks), by row id. */
    Map<Long, String> getStdRangeNameByRangeId(List<StdRangeNameFormatParam> params);

    Map<String, Object> getStdTableVersionInfo(long stdTableId);

    /** Writes the amounts and salary points of the cells into their tables; the cells written per table. */
    Map<Long, Integer> revisionStdTableData(List<SalaryStdDataEntity> cells);
}
