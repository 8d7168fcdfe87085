/* Stand-in for the platform: the base data a column refers to has been queried; plug-ins may change the result. */
package kd.hr.impt.common.plugin;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterQueryRefBdEventArgs extends HRImportEventArgs {
    private final String baseDataName;
    private final boolean importInvoke;
    private DynamicObject[] datas;

    public AfterQueryRefBdEventArgs(String baseDataName, boolean importInvoke, DynamicObject[] datas) {
        this.baseDataName = baseDataName;
        this.importInvoke = importInvoke;
        this.datas = datas;
    }

    public String getBaseDataName() {
        return baseDataName;
    }

    public boolean isImportInvoke() {
        return importInvoke;
    }

    public DynamicObject[] getDatas() {
        return datas;
    }

    public void setDatas(DynamicObject[] datas) {
        this.datas = datas;
    }
}
