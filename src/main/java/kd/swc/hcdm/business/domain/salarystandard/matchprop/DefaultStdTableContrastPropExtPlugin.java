/*
 * Default contrast property extension. For every property config in the event, it adds a filter
 * that admits only base data whose enable is "1" or null. It appends to that config's list, so
 * filters already present are kept.
 */
package kd.swc.hcdm.business.domain.salarystandard.matchprop;

import java.util.ArrayList;

import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hcdm.business.extpoint.salarystd.IStdTableContrastPropExtPlugin;
import kd.sdk.swc.hcdm.business.extpoint.salarystd.event.OnGetCustomerQFilterEventArgs;
import kd.sdk.swc.hcdm.common.dto.stdtab.ContrastPropConfigEntity;

/**
 * 对照属性扩展点的默认实现：取值只取未禁用（enable 为 1 或未设）的基础资料
 */
public class DefaultStdTableContrastPropExtPlugin implements IStdTableContrastPropExtPlugin {

    @Override
    public void onGetCustomerQFilter(OnGetCustomerQFilterEventArgs args) {
        // A config id seen for the first time gets a new list, so a filter is added for every
        // config in the event.
        for (ContrastPropConfigEntity config : args.getPropCfgList()) {
            args.getCustomerQFilter().computeIfAbsent(config.getId(), k -> new ArrayList<>())
                .add(new QFilter("enable", "=", "1").or(new QFilter("enable", "is null", null)));
        }
    }
}
