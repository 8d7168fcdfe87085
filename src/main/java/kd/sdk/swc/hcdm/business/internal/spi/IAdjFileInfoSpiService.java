package kd.sdk.swc.hcdm.business.internal.spi;

import java.util.List;
import java.util.Map;

import kd.swc.hcdm.business.application.sdkservice.AdjFileInfoSpiServiceImpl;

/**
 * 定调薪档案服务
 */
public interface IAdjFileInfoSpiService {

    static IAdjFileInfoSpiService get() {
        return new AdjFileInfoSpiServiceImpl();
    }

    /** 保存档案（暂存）：param "data" 为档案字段的列表（基础资料为id，日期为 yyyy-MM-dd）；返回 {success, ids} */
    Map<String, Object> saveAdjFile(Map<String, Object> param);

    /** 档案有效至该日期，次日起失效：param "data" 为 [{adjFileId, date}]；返回 {success, count} */
    Map<String, Object> unableAdjFile(Map<String, Object> param);

    /** 废弃档案；返回 {success, count} */
    Map<String, Object> abandonAdjFile(List<Long> adjFileIds);

    /** 档案在日期有效的版本：param "data" 为 [{adjFileId, date}]；每项返回 {adjFileId, date, adjFileVid}（无版本时为空） */
    List<Map<String, Object>> matchAdjFileVersion(Map<String, Object> param);
}
