/* Stand-in for the platform: the data about to be handed to the entity operations, the operation per entity and
 * their options. */
package kd.hr.impt.common.plugin;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.impt.common.dto.ImportBillData;

public class BeforeCallOperationEventArgs {
    private final Map<String, String> submitOPs;
    private final Map<String, OperateOption> operateOptions;
    private final DynamicObject[] dynamicObjects;
    private final List<ImportBillData> importBillDatas;

    public BeforeCallOperationEventArgs(Map<String, String> submitOPs, Map<String, OperateOption> operateOptions,
        DynamicObject[] dynamicObjects, List<ImportBillData> importBillDatas) {
        this.submitOPs = submitOPs;
        this.operateOptions = operateOptions;
        this.dynamicObjects = dynamicObjects;
        this.importBillDatas = importBillDatas;
    }

    public Map<String, String> getSubmitOPs() {
        return submitOPs;
    }

    public Map<String, OperateOption> getOperateOptions() {
        return operateOptions;
    }

    public DynamicObject[] getDynamicObjects() {
        return dynamicObjects;
    }

    public List<ImportBillData> getImportBillDatas() {
        return importBillDatas;
    }
}
