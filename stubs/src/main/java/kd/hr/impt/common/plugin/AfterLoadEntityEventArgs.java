/* Stand-in for the platform: the stored records that the rows of a batch match are loaded (one array per row); plug-ins may filter them. */
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.impt.common.dto.ImportBillData;

public class AfterLoadEntityEventArgs extends HRImportEventArgs {
    private final List<ImportBillData> billDatas;
    private final List<DynamicObject[]> listDys;

    public AfterLoadEntityEventArgs(List<ImportBillData> billDatas, List<DynamicObject[]> listDys) {
        this.billDatas = billDatas;
        this.listDys = listDys;
    }

    public List<ImportBillData> getBillDatas() {
        return billDatas;
    }

    public List<DynamicObject[]> getListDys() {
        return listDys;
    }
}
