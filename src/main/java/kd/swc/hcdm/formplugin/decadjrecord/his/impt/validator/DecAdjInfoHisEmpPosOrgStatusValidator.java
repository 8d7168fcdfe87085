/*
 * Flags import rows whose empposorgrel reference points to a record that no longer exists or is
 * marked deleted. Rows that already have errors, or that lack an id, are skipped. The remaining
 * rows are grouped by id, one batched query is made on "hsbs_empposorgrel", and the same message
 * is written to every row in a failing group. It runs in the BEFORE validation phase.
 */
package kd.swc.hcdm.formplugin.decadjrecord.his.impt.validator;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;
import kd.swc.hcdm.business.domain.decadj.impt.DecAdjCommonImportHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * @Desc 任职关系状态校验
 */
public class DecAdjInfoHisEmpPosOrgStatusValidator extends AbstractValidateHandler {

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.BEFORE;
    }

    @Override
    public void validate(List<ImportBillData> list, ImportLog importLog) {
        this.validateEmpPosStatus(list, importLog);
    }

    /**
     * 校验任职信息
     *
     * @param list
     * @param importLog
     */
    private void validateEmpPosStatus(List<ImportBillData> list, ImportLog importLog) {
        // Rows that an earlier validator has already flagged are left out, so a row does not
        // collect a second message from this check.
        Set<Integer> errorRowSet = DecAdjCommonImportHelper.getErrorRowSet(importLog);

        // 组装任职关系id作为主键的map
        Map<Long, List<ImportBillData>> empPosOrgRelIdToImportBillDataMap = new HashMap(16);

        // A row is skipped if it has no "hcdm_decadjrecord_his" object or if its empposorgrel id
        // is absent or 0, so rows without a relation are never flagged here.
        for (ImportBillData importBillData : list) {
            // 已有错误的行不做后续校验
            if (errorRowSet.contains(importBillData.getStartIndex())) {
                continue;
            }
            JSONObject data = importBillData.getData();
            JSONObject decAdjRecordHis = data.getJSONObject("hcdm_decadjrecord_his");
            if (decAdjRecordHis == null) {
                continue;
            }
            Long empPosOrgRelId = this.parseObjectIdFromJsonObject(decAdjRecordHis, "empposorgrel");
            if (empPosOrgRelId == null || empPosOrgRelId == 0) {
                continue;
            }

            // Grouping lets one query cover all rows and lets each id's result be applied to every
            // row that uses it. For example, rows starting at 3 and at 7 that both reference id
            // 100 are both flagged if 100 is deleted.
            List<ImportBillData> tempList = empPosOrgRelIdToImportBillDataMap.computeIfAbsent(empPosOrgRelId, item -> new ArrayList<>());
            tempList.add(importBillData);
        }
        if (CollectionUtils.isEmpty(empPosOrgRelIdToImportBillDataMap)) {
            return;
        }

        // 批量基于关联关系id，查询关联关系表
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_empposorgrel");
        DynamicObject[] dynamicObjects = helper.queryOriginalArray(
                "id,isdeleted",
                new QFilter[]{new QFilter("id", "in", empPosOrgRelIdToImportBillDataMap.keySet())}
        );
        if (dynamicObjects == null) {
            dynamicObjects = new DynamicObject[0];
        }
        // If the same id is returned more than once, the first record is kept.
        Map<Long, DynamicObject> dynamicObjectMap = Arrays.stream(dynamicObjects)
                .collect(Collectors.toMap(item -> item.getLong("id"), Function.identity(), (first, second) -> first));

        // 遍历所有id
        empPosOrgRelIdToImportBillDataMap.forEach((empPosOrgRelId, importBillDataList) -> {
            if (CollectionUtils.isEmpty(importBillDataList)) {
                return;
            }
            DynamicObject dynamicObject = dynamicObjectMap.get(empPosOrgRelId);
            // An id counts as failing when it has no record in the query result or its record has
            // isdeleted true.
            if (dynamicObject == null || dynamicObject.getBoolean("isdeleted")) {
                // 不存在or已被删除
                for (ImportBillData tempImportBillData : importBillDataList) {
                    this.writeErrorMsg(tempImportBillData, importLog,
                            ResManager.loadKDString("该人员的入职被撤回或任职被废弃，请调整。",
                                    "DecAdjInfoHisEmpPosOrgStatusValidator_0",
                                    "swc-hcdm-formplugin", new Object[0])
                    );
                }
            }
        });

    }

    private void writeErrorMsg(ImportBillData importBillData, ImportLog importLog, String errorMsg) {
        // The message covers the row's whole range from its start index to its end index on its
        // sheet.
        importLog.writeRowLog(importBillData.getSheetName(), importBillData.getStartIndex(), importBillData.getEndIndex(), errorMsg);
    }

    /**
     * Returns null when the outer object or the nested field object is missing; otherwise it
     * returns the nested "id" as read by fastjson.
     */
    private Long parseObjectIdFromJsonObject(JSONObject jsonObject, String fieldNumber) {
        if (jsonObject == null) {
            return null;
        }
        JSONObject object = jsonObject.getJSONObject(fieldNumber);
        if (object == null) {
            return null;
        }
        return object.getLong("id");
    }
}
