/*
 * Import validator that runs after the other checks and spreads errors across rows of the same
 * employee. It collects every row index that already has an error in the import log and maps each
 * failing row's employee id to those indexes. It then marks every still-valid row of such an
 * employee as failed, naming the failing rows in its message. Rows without an employee id are
 * ignored in both passes.
 */
package kd.swc.hcdm.formplugin.decadjrecord.file.impt.validator;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;

/**
 * <h3>定调薪记录导入--校验后对所有行重新校验，
 * 与错误数据属于同一人员的数据行最终也为错误。</h3>
 */
public class DecAdjGroupSuccessValidator extends AbstractValidateHandler {

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        // AFTER is needed so that the row errors from earlier validators are already in the import
        // log.
        return ValidatorOrderEnum.AFTER;
    }

    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        ConcurrentHashMap<String, ConcurrentHashMap<Integer, ImportRowErrorLog>> rowErrors = importLog.getRowErrors();
        if (CollectionUtils.isEmpty(rowErrors)) {
            return;
        }

        // 所有数据的错误行下标
        Set<Integer> errorIndexSet = new HashSet<>(16);
        // Errors are grouped by fieldName; only the row index keys are used, so a row with several
        // field errors counts once.
        rowErrors.forEach((fieldName, fieldErrorMap) -> {
            if (CollectionUtils.isEmpty(fieldErrorMap)) {
                return;
            }
            errorIndexSet.addAll(fieldErrorMap.keySet());
        });

        // 所有存在错误数据的人员ID对应错误行下标
        Map<Long, List<Integer>> errorIndexOfEmpId = new HashMap<>(billDataList.size());
        // 遍历检验数据
        for (ImportBillData billData : billDataList) {
            // A row is matched by its startIndex, the same value writeRowLog receives as the row
            // number below.
            int startIndex = billData.getStartIndex();
            if (!errorIndexSet.contains(startIndex)) {
                continue;
            }
            Long employeeId = getEmployeeIdFromBillData(billData);
            if (employeeId == null) {
                continue;
            }
            List<Integer> indexs = errorIndexOfEmpId.computeIfAbsent(employeeId, item -> new ArrayList<>(10));
            indexs.add(startIndex);
        }
        // No failing row has an employee id, so no other row can be affected.
        if (errorIndexOfEmpId.size() == 0) {
            return;
        }

        // 判断其他数据是否包含错误数据的人员
        for (ImportBillData billData : billDataList) {
            int startIndex = billData.getStartIndex();
            // Rows already in error are skipped so they get no second message.
            if (errorIndexSet.contains(startIndex)) {
                continue;
            }
            Long employeeId = getEmployeeIdFromBillData(billData);
            if (employeeId == null) {
                continue;
            }
            List<Integer> indexList = errorIndexOfEmpId.getOrDefault(employeeId, Collections.emptyList());
            if (indexList.isEmpty()) {
                continue;
            }

            // Example: rows 3, 5 and 8 belong to one employee and rows 3 and 5 have errors; row 8
            // gets this message with {0} filled as 3、5.
            String errorMsg = ResManager.loadKDString("校验成功，导入失败，与之关联的数据行：第{0}行存在错误数据。",
                    "DecAdjGroupSuccessValidator_0", "swc-hcdm-formplugin",
                    String.join("、", indexList.stream().map(String::valueOf).toArray(String[]::new)));
            importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(),
                    billData.getEndIndex(), billData.getStartIndex(), errorMsg);
        }


    }

    private static Long getEmployeeIdFromBillData(ImportBillData billData) {
        JSONObject data = billData.getData();
        JSONObject recordJsonObject = data.getJSONObject("hcdm_decadjrecord");
        if (recordJsonObject == null) {
            return null;
        }
        JSONObject employee = recordJsonObject.getJSONObject("employee");
        if (employee == null) {
            return null;
        }
        Long employeeId = employee.getLong("id");
        // An id of 0 is treated like a missing employee.
        if (employeeId == null || employeeId == 0L) {
            return null;
        }
        return employeeId;
    }
}
