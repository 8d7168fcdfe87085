/* Stand-in for the platform: the valid rows of a batch are converted to records (under "default"). */
package kd.hr.impt.common.plugin;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.impt.common.dto.ImportBillData;

/**
 * Carries a batch's import rows and the records converted from them, keyed by name.
 */
public class AfterConvertDynamicObjectsEventArgs extends HRImportEventArgs {
    private final List<ImportBillData> importBillDatas;
    private final Map<String, DynamicObject[]> dynamicObjects;

    public AfterConvertDynamicObjectsEventArgs(List<ImportBillData> importBillDatas, Map<String, DynamicObject[]> dynamicObjects) {
        this.importBillDatas = importBillDatas;
        this.dynamicObjects = dynamicObjects;
    }

    public List<ImportBillData> getImportBillDatas() {
        return importBillDatas;
    }

    public Map<String, DynamicObject[]> getDynamicObjects() {
        return dynamicObjects;
    }
}
