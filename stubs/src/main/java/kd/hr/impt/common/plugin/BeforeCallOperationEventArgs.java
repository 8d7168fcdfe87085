/* Stand-in for the platform: the records of a batch are about to be saved (or deleted) by the operation, with its options. */
package kd.hr.impt.common.plugin;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.impt.common.dto.ImportBillData;

public class BeforeCallOperationEventArgs extends HRImportEventArgs {
    private final Map<String, OperateOption> operateOptions;
    private final List<ImportBillData> importBillDatas;
    private DynamicObject[] dynamicObjects;

    public BeforeCallOperationEventArgs(Map<String, OperateOption> operateOptions, List<ImportBillData> importBillDatas, DynamicObject[] dynamicObjects) {
        this.operateOptions = operateOptions;
        this.importBillDatas = importBillDatas;
        this.dynamicObjects = dynamicObjects;
    }

    public Map<String, OperateOption> getOperateOptions() {
        return operateOptions;
    }

    public List<ImportBillData> getImportBillDatas() {
        return importBillDatas;
    }

    public DynamicObject[] getDynamicObjects() {
        return dynamicObjects;
    }

    public void setDynamicObjects(Object[] dynamicObjects) {
        this.dynamicObjects = Arrays.copyOf(dynamicObjects, dynamicObjects.length, DynamicObject[].class);
    }

    private final Map<String, String> submitOPs = new java.util.LinkedHashMap<>();

    /** The operation each entity's rows are submitted with (the template's "submitop", save by default). */
    public Map<String, String> getSubmitOPs() {
        return submitOPs;
    }
}
