/*
 * Rejects historical salary-adjustment import rows that name neither an employment relation
 * ("empposorgrel") nor an administrative organization ("adminorg"). Rows already logged as errors,
 * rows without the hcdm_decadjrecord_his object, and rows whose employment relation was already
 * matched are skipped.
 */
package kd.swc.hcdm.formplugin.decadjrecord.his.impt.validator;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;
import kd.swc.hcdm.business.domain.decadj.impt.DecAdjCommonImportHelper;

public class DecAdjInfoHisNonFileValidator extends AbstractValidateHandler {

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.DEFAULT;
    }

    @Override
    public void validate(List<ImportBillData> list, ImportLog importLog) {
        //校验任职编号与行政组织
        validateEmpNumberOrAdminOrgNumber(list, importLog);
    }

    /**
     * Rows already in the error log are found by start index, so each bad row is reported only
     * once.
     */
    private void validateEmpNumberOrAdminOrgNumber(List<ImportBillData> list, ImportLog importLog) {
        Set<Integer> errorRowSet = DecAdjCommonImportHelper.getErrorRowSet(importLog);
        for (ImportBillData importBillData : list) {
            if(errorRowSet.contains(importBillData.getStartIndex())){
                continue;
            }
            JSONObject data = importBillData.getData();
            JSONObject importBillDataJSONObject = data.getJSONObject("hcdm_decadjrecord_his");
            if(importBillDataJSONObject == null){
                continue;
            }
            // Any value under this key means the employment relation is already resolved, so
            // neither field is needed.
            Object matchEmpPosOrgRelObject = importBillDataJSONObject.get("$_matchEmpPosOrgRelObject");
            if(matchEmpPosOrgRelObject!=null){
                continue;
            }
            Long empPosOrgRelId = parseObjectIdFromJsonObject(importBillDataJSONObject, "empposorgrel");
            Long adminOrgId = parseObjectIdFromJsonObject(importBillDataJSONObject, "adminorg");
            // An entry with no "id" also counts as empty. Having either field set is enough to
            // pass.
            if (empPosOrgRelId == null && adminOrgId == null) {
                writeErrorMsg(importBillData, importLog, ResManager.loadKDString("任职编号与行政组织二者需填写其中一项。", "DecAdjInfoHisNonFileValidator_0", "swc-hcdm-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 错误消息写入
     */
    private void writeErrorMsg(ImportBillData importBillData, ImportLog importLog, String errorMsg) {
        importLog.writeRowLog(importBillData.getSheetName(), importBillData.getStartIndex(), importBillData.getEndIndex(), errorMsg);
    }

    /**
     * Reads jsonObject.fieldNumber.id, and returns null when either level is missing.
     */
    private Long parseObjectIdFromJsonObject(JSONObject jsonObject, String fieldNumber) {
        if (jsonObject == null) {
            return null;
        }
        jsonObject = jsonObject.getJSONObject(fieldNumber);
        if (jsonObject == null) {
            return null;
        }
        return jsonObject.getLong("id");
    }
}
