package kd.sdk.swc.hcdm.business.internal.spi;

import java.util.List;

import kd.sdk.swc.hcdm.common.dto.stdtab.match.StdTableDataMatchParam;
import kd.sdk.swc.hcdm.common.dto.stdtab.match.StdTableDataMatchResult;

/**
 * 薪酬标准表服务
 */
public interface IStdTableSpiService {
    List<StdTableDataMatchResult> matchStdTableData(List<StdTableDataMatchParam> params);

    static IStdTableSpiService get() {
        try {
            return (IStdTableSpiService) Class.forName("kd.swc.hcdm.business.application.sdkservice.StdTableSpiServiceImpl")
                .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
