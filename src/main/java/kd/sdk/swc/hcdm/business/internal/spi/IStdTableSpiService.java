package kd.sdk.swc.hcdm.business.internal.spi;

import java.util.List;

import kd.sdk.swc.hcdm.common.dto.stdtab.match.StdTableDataMatchParam;
import kd.sdk.swc.hcdm.common.dto.stdtab.match.StdTableDataMatchResult;
import kd.swc.hcdm.business.domain.salarystandard.StdTableSpiServiceImpl;

/**
 * 薪酬标准表服务
 */
public interface IStdTableSpiService {

    static IStdTableSpiService get() {
        return new StdTableSpiServiceImpl();
    }

    /**
     * 按标准表、项目、薪等（、薪档）取标准金额与薪等区间，结果与参数一一对应
     */
    List<StdTableDataMatchResult> matchStdTableData(List<StdTableDataMatchParam> params);
}
