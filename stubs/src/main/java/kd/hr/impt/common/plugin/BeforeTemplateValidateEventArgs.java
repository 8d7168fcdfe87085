/* Stand-in for the platform: an event of the HR import, with the rows it concerns. */
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;

public class BeforeTemplateValidateEventArgs {
    private final List<ImportBillData> billDatas;

    public BeforeTemplateValidateEventArgs(List<ImportBillData> billDatas) {
        this.billDatas = billDatas;
    }

    public List<ImportBillData> getBillDatas() {
        return billDatas;
    }
}
