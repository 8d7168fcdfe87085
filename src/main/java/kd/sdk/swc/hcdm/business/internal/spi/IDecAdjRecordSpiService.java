package kd.sdk.swc.hcdm.business.internal.spi;

import java.util.Map;

import kd.swc.hcdm.business.application.sdkservice.DecAdjRecordSpiServiceImpl;

/**
 * 定调薪记录服务
 */
public interface IDecAdjRecordSpiService {

    static IDecAdjRecordSpiService get() {
        return new DecAdjRecordSpiServiceImpl();
    }

    /** 按任职分配终止记录：param "data" 为 [{assignmentId, endDate}] */
    void terminateByAssignment(Map<String, Object> param);
}
