/*
 * Import validator that runs before the main checks and rejects rows whose salary file is in
 * draft, submitted or discarded state. validate reads the file id from each row with
 * parseAdjFileId, loads all referenced hcdm_adjfileinfo records in one query, and indexes them by
 * id. A second pass looks each row's id up, and validateFileStatus writes the row error through
 * addErrorMsg. Rows without a file id, or whose file is not found, pass unchecked.
 */
package kd.swc.hcdm.formplugin.decadjrecord.file.impt.validator;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * <h3>定调薪数据导入时的档案状态校验</h3>
 */
public class DecAdjFileStatusHRImportValidator extends AbstractValidateHandler {

    private static final Log logger = LogFactory.getLog(DecAdjFileStatusHRImportValidator.class);

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        // BEFORE places this handler in the import framework's pre-validation stage.
        return ValidatorOrderEnum.BEFORE;
    }

    @Override
    public void validate(List<ImportBillData> dataList, ImportLog importLog) {
        // 收集数据中的定调薪档案ID
        Set<Long> fileIds = new HashSet<>(dataList.size());
        // The set removes duplicates, so many rows that share one file add a single id to the
        // query.
        for (ImportBillData billData : dataList) {
            Optional<Long> fileIdOp = parseAdjFileId(billData);
            fileIdOp.ifPresent(fileIds::add);
        }

        // No row carries a file id, so there is nothing to query.
        if (CollectionUtils.isEmpty(fileIds)) {
            return;
        }
        SWCDataServiceHelper adjFile = new SWCDataServiceHelper("hcdm_adjfileinfo");
        DynamicObject[] dynamicObjects = adjFile.queryOriginalArray("id,status,filestatus,enable,iscurrentversion",
                new QFilter[]{new QFilter("id", "in", fileIds)});
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        // If the query returns the same id twice, the merge function keeps the first record
        // instead of letting toMap throw IllegalStateException.
        Map<Long, DynamicObject> fileDataMap = Arrays.stream(dynamicObjects).collect(
                Collectors.toMap(item -> item.getLong("id"),
                        Function.identity(), (o1, o2) -> o1));

        // Ids are parsed again rather than cached, so both passes rely on the same parseAdjFileId
        // rules.
        for (ImportBillData importBillData : dataList) {
            Optional<Long> fileOp = parseAdjFileId(importBillData);
            fileOp.ifPresent(fileId -> {
                DynamicObject dynamicObject = fileDataMap.get(fileId);
                if (dynamicObject == null) {
                    return;
                }
                validateFileStatus(dynamicObject, importBillData, importLog);
            });
        }
    }

    private void validateFileStatus(DynamicObject dynamicObject, ImportBillData billData, ImportLog importLog) {
        // Only filestatus decides; any value other than A, B or E, including empty, leaves the row
        // without an error.
        String status = dynamicObject.getString("filestatus");
        // The comparison ignores case, so a and A both produce the draft message.
        if ("A".equalsIgnoreCase(status)) {
            addErrorMsg(importLog, billData, ResManager.loadKDString("定调薪档案状态为暂存，只有定调薪档案状态为已审核才能进行操作。",
                    "DecAdjFileStatusHRImportValidator_0", "swc-hcdm-formplugin", new Object[0]));
        } else if ("B".equalsIgnoreCase(status)) {
            addErrorMsg(importLog, billData, ResManager.loadKDString("定调薪档案状态为已提交，只有定调薪档案状态为已审核才能进行操作。",
                    "DecAdjFileStatusHRImportValidator_1", "swc-hcdm-formplugin", new Object[0]));
        } else if ("E".equalsIgnoreCase(status)) {
            addErrorMsg(importLog, billData, ResManager.loadKDString("定调薪档案状态为已废弃，只有定调薪档案状态为已审核才能进行操作。",
                    "DecAdjFileStatusHRImportValidator_2", "swc-hcdm-formplugin", new Object[0]));
        }
    }

    /**
     * 从一行record中解析出的定调薪档案ID
     */
    private Optional<Long> parseAdjFileId(ImportBillData billData) {
        // Expected row shape is data.hcdm_decadjrecord.adjfile.id; if any level is missing the row
        // yields no id.
        JSONObject decAdjRecord = billData.getData().getJSONObject("hcdm_decadjrecord");
        if (decAdjRecord == null) {
            return Optional.empty();
        }
        JSONObject adjFile = decAdjRecord.getJSONObject("adjfile");
        if (adjFile == null) {
            return Optional.empty();
        }
        Long fileId = adjFile.getLong("id");
        // An id of 0 counts as no file, so such rows are never checked.
        if (fileId == null || fileId == 0) {
            return Optional.empty();
        }
        return Optional.of(fileId);
    }

    private void addErrorMsg(ImportLog importLog, ImportBillData billData, String msg) {
        // startIndex is passed as the row number, so the message is tied to the first row of the
        // startIndex to endIndex span.
        importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(),
                billData.getEndIndex(), billData.getStartIndex(), msg);
    }
}
