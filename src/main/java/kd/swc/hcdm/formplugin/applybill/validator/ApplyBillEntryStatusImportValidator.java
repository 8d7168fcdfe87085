/*
 * Flags imported entry rows whose salary adjustment file is draft, submitted or discarded.
 * validate gathers each row's applybillent.adjfile id and loads all distinct files from
 * hcdm_adjfileinfo in one query. It indexes the results by id, then parses each row's id again and
 * checks the matching file's filestatus. Rows with status A, B or E get a row error in the import
 * log. Rows without a file id, or whose file the query did not return, pass.
 */
package kd.swc.hcdm.formplugin.applybill.validator;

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
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;
import kd.hrmp.hies.multientry.core.validate.AbstractEntryValidateHandler;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCListUtils;

public class ApplyBillEntryStatusImportValidator extends AbstractEntryValidateHandler {


    private static final long serialVersionUID = 755223356007188222L;

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.BEFORE;
    }

    @Override
    public void validate(List<EntryImptBillData> dataList, ImportLog importLog) {
        if (SWCListUtils.isEmpty(dataList)) {
            return;
        }
        // The set removes repeats, so several rows on the same file add one id to the IN filter.
        Set<Long> fileIds = new HashSet<>(dataList.size());
        for (EntryImptBillData billData : dataList) {
            Optional<Long> fileIdOp = parseAdjFileId(billData);
            fileIdOp.ifPresent(fileIds::add);
        }
        if (CollectionUtils.isEmpty(fileIds)) {
            return;
        }
        SWCDataServiceHelper adjFile = new SWCDataServiceHelper("hcdm_adjfileinfo");
        // One batch query serves all files instead of one query per row.
        DynamicObject[] dynamicObjects =
            adjFile.queryOriginalArray("id,status,filestatus,enable,iscurrentversion", new QFilter[] { new QFilter("id", "in", fileIds) });
        // If none of the files exists, every row passes this check.
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        // When an id appears twice, the first record is kept.
        Map<Long, DynamicObject> fileDataMap = Arrays.stream(dynamicObjects).collect(
            Collectors.toMap(item -> item.getLong("id"), Function.identity(), (f, e) -> f));
        for (EntryImptBillData importBillData : dataList) {
            Optional<Long> fileOp = parseAdjFileId(importBillData);
            fileOp.ifPresent(fileId -> {
                DynamicObject dynamicObject = fileDataMap.get(fileId);
                if (dynamicObject == null) {
                    // This returns only from the lambda, so a row whose file was not found is
                    // skipped and the loop goes on.
                    return;
                }
                validateFileStatus(dynamicObject, importBillData, importLog);
            });

        }
    }

    private void validateFileStatus(DynamicObject dynamicObject, EntryImptBillData billData, ImportLog importLog) {
        String status = dynamicObject.getString("filestatus");
        // equalsIgnoreCase also accepts lowercase codes; a null status or any other code adds no
        // error.
        if ("A".equalsIgnoreCase(status)) {
            addErrorMsg(importLog, billData, ResManager.loadKDString("定调薪档案状态为暂存，只有定调薪档案状态为已审核才能进行操作。",
                "ApplyBillEntryStatusImportValidator_0", "swc-hcdm-formplugin"));
        } else if ("B".equalsIgnoreCase(status)) {
            addErrorMsg(importLog, billData, ResManager.loadKDString("定调薪档案状态为已提交，只有定调薪档案状态为已审核才能进行操作。",
                "ApplyBillEntryStatusImportValidator_1", "swc-hcdm-formplugin"));
        } else if ("E".equalsIgnoreCase(status)) {
            addErrorMsg(importLog, billData, ResManager.loadKDString("定调薪档案状态为已废弃，只有定调薪档案状态为已审核才能进行操作。",
                "ApplyBillEntryStatusImportValidator_2", "swc-hcdm-formplugin"));
        }
    }

    private Optional<Long> parseAdjFileId(EntryImptBillData billData) {
        JSONObject decAdjRecord = billData.getData().getJSONObject("applybillent");
        if (decAdjRecord == null) {
            return Optional.empty();
        }
        JSONObject adjFile = decAdjRecord.getJSONObject("adjfile");
        if (adjFile == null) {
            return Optional.empty();
        }
        Long fileId = adjFile.getLong("id");
        // An id of 0 counts as no file, the same as a missing one.
        if (fileId == null || fileId == 0) {
            return Optional.empty();
        }
        return Optional.of(fileId);
    }

    private void addErrorMsg(ImportLog importLog, EntryImptBillData billData, String msg) {
        // The start index serves both as the start of the range and as the row that carries the
        // message.
        importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(),
            billData.getStartIndex(), msg);
    }

}
