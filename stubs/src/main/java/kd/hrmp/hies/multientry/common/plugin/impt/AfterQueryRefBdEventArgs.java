/* Stand-in for the platform: the reference data read for an imported column. */
package kd.hrmp.hies.multientry.common.plugin.impt;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterQueryRefBdEventArgs extends kd.hr.impt.common.plugin.AfterQueryRefBdEventArgs {
    public AfterQueryRefBdEventArgs(String baseDataName, boolean importInvoke, DynamicObject[] datas) {
        super(baseDataName, importInvoke, datas);
    }
}
