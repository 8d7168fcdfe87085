/*
 * Implementations get one event object and add their filters to it, because the method returns
 * nothing.
 */
package kd.sdk.swc.hcdm.business.extpoint.salarystd;

import kd.sdk.swc.hcdm.business.extpoint.salarystd.event.OnGetCustomerQFilterEventArgs;

/**
 * 标准表对照属性的扩展点：为对照属性的取值增加过滤条件
 */
public interface IStdTableContrastPropExtPlugin {
    void onGetCustomerQFilter(OnGetCustomerQFilterEventArgs args);
}
