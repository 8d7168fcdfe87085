package kd.sdk.swc.hcdm.business.internal.spi;

import kd.sdk.swc.hcdm.common.dto.stdtab.match.StdItemUseRankResult;
import kd.sdk.swc.hcdm.common.dto.stdtab.match.StdItemUseRankParam;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryRankEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryGradeEntity;
import java.util.Map;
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
}
