package kd.sdk.swc.hcdm.business.internal.spi;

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
}
