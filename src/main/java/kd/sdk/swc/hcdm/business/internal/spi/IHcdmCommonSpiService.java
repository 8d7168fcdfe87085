package kd.sdk.swc.hcdm.business.internal.spi;

import java.util.List;

import kd.sdk.swc.hcdm.common.dto.standarditem.StandardItemExistParam;
import kd.sdk.swc.hcdm.common.dto.standarditem.StandardItemExistResult;

/**
 * 定调薪公共服务
 */
public interface IHcdmCommonSpiService {
    List<StandardItemExistResult> standardItemCheck(List<StandardItemExistParam> params, String appScope);
}
