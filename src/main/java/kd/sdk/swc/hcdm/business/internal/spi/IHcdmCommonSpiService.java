/*
 * Entry point for the common compensation checks. get() builds a new HcdmCommonSpiServiceImpl on
 * every call. Its methods check whether a file version's scheme contains an item, and whether a
 * detail's calculated values are complete.
 */
package kd.sdk.swc.hcdm.business.internal.spi;

import kd.sdk.swc.hcdm.common.dto.decadj.calc.DecAdjCalcCheckResult;
import kd.sdk.swc.hcdm.common.dto.decadj.calc.DecAdjCalcCheckParam;
import java.util.Map;
import java.util.List;

import kd.sdk.swc.hcdm.common.dto.standarditem.StandardItemExistParam;
import kd.sdk.swc.hcdm.common.dto.standarditem.StandardItemExistResult;

/**
 * 定调薪公共服务
 */
public interface IHcdmCommonSpiService {
    static IHcdmCommonSpiService get() {
        return new kd.swc.hcdm.business.application.sdkservice.HcdmCommonSpiServiceImpl();
    }

    List<StandardItemExistResult> standardItemCheck(List<StandardItemExistParam> params, String appScope);

    /** 计算结果是否齐全（超标准、薪酬比率、薪酬渗透率），按联合键 */
    Map<String, DecAdjCalcCheckResult> checkIsCalculate(List<DecAdjCalcCheckParam> params);
}
