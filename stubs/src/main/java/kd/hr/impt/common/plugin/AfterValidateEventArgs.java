/* Stand-in for the platform: a batch has been validated. */
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;

public class AfterValidateEventArgs extends HRImportEventArgs {
    private final List<ImportBillData> billDatas;

    public AfterValidateEventArgs(List<ImportBillData> billDatas) {
        this.billDatas = billDatas;
    }

    public List<ImportBillData> getBillDatas() {
        return billDatas;
    }
}
