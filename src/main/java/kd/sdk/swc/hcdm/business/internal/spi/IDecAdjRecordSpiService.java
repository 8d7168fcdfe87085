package kd.sdk.swc.hcdm.business.internal.spi;

import java.util.List;
import java.util.Map;

import kd.swc.hcdm.business.application.sdkservice.DecAdjRecordSpiServiceImpl;

/**
 * 定调薪记录服务
 */
public interface IDecAdjRecordSpiService {

    static IDecAdjRecordSpiService get() {
        return new DecAdjRecordSpiServiceImpl();
    }

    /** 按任职分配终止记录：param "data" 为 [{assignmentId, endDate}]；返回 {success, count} */
    Map<String, Object> terminateByAssignment(Map<String, Object> param);

    /** 保存记录：param "data" 为记录字段的列表（基础资料为id，日期为 yyyy-MM-dd）；返回 {success, ids} */
    Map<String, Object> saveDecAdjRecords(Map<String, Object> param);

    /** 按档案终止记录：param "data" 为 [{adjFileId, endDate}] */
    Map<String, Object> terminateByFile(Map<String, Object> param);

    /** 每个档案（及项目）在日期（空为今天）生效的最新记录：param "data" 为 [{adjFileId, itemId, date}] */
    List<Map<String, Object>> getLastDecAdjRecords(Map<String, Object> param);

    /** 按档案与项目终止记录：param "data" 为 [{adjFileId, itemId, endDate}] */
    Map<String, Object> terminateByFileItem(Map<String, Object> param);

    /** 按任职分配与项目终止记录：param "data" 为 [{assignmentId, itemId, endDate}] */
    Map<String, Object> terminateByAssignmentItem(Map<String, Object> param);
}
