/* Stand-in for the platform: the rows of the file are parsed. */
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;

public class AfterParseBillDataEventArgs extends HRImportEventArgs {
    private final List<ImportBillData> billDatas;

    public AfterParseBillDataEventArgs(List<ImportBillData> billDatas) {
        this.billDatas = billDatas;
    }

    public List<ImportBillData> getBillDatas() {
        return billDatas;
    }
}
