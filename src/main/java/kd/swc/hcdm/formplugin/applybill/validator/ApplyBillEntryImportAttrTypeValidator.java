/*
 * Checks, before import, that each imported entry row uses a salary adjustment reason whose
 * attribution type matches the one on the apply bill's own reason. validate first reads each row's
 * applybillent.entsalaryadjrsn id into a map keyed by the row's start index. It then loads the
 * attribution types of all distinct ids in one query. Finally it walks the rows again and writes a
 * row error to the import log for each mismatch. The display name of the bill's attribution type
 * comes through a per-instance cache.
 */
package kd.swc.hcdm.formplugin.applybill.validator;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;
import kd.hrmp.hies.multientry.core.validate.AbstractEntryValidateHandler;
import kd.sdk.swc.hcdm.common.enums.AdjAttributionTypeEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 发起单分录导入归属类型校验
 * 导入的文件中定薪导入文件记录的归属类型（定薪、调薪）和申请单一致的才可以导入
 */
public class ApplyBillEntryImportAttrTypeValidator extends AbstractEntryValidateHandler {
    private static final long serialVersionUID = 1L;

    /**
     * Bill whose salaryadjrsn.attributiontype is the expected type for every row; when it is null,
     * validate does nothing.
     */
    private final DynamicObject applyBillObj;

    public ApplyBillEntryImportAttrTypeValidator(DynamicObject applyBillObj) {
        this.applyBillObj = applyBillObj;
    }

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.BEFORE;
    }

    @Override
    public void validate(List<EntryImptBillData> dataList, ImportLog importLog) {
        // Without rows or a bill there is nothing to compare, so the rows pass this check.
        if (CollectionUtils.isEmpty(dataList) || applyBillObj == null) {
            return;
        }
        String billAttributionType = applyBillObj.getString("salaryadjrsn.attributiontype");
        // A bill reason without an attribution type puts no limit on the rows.
        if (SWCStringUtils.isEmpty(billAttributionType)) {
            return;
        }
        // A LinkedHashMap keeps row order; rows sharing a start index overwrite each other, and
        // the last one wins.
        Map<Integer, Long> rowEntTypeIdMap = new LinkedHashMap<>(dataList.size());
        for (EntryImptBillData billData : dataList) {
            Long entTypeId = parseEntSalaryAdjRsnId(billData);
            // Rows without a reason, or with id 0, are left out here and are never reported.
            if (entTypeId == null || entTypeId == 0) {
                continue;
            }
            rowEntTypeIdMap.put(billData.getStartIndex(), entTypeId);
        }
        if (rowEntTypeIdMap.isEmpty()) {
            return;
        }
        // Distinct ids let one query serve all rows: ten rows using two reasons need only two ids
        // in the IN filter.
        Set<Long> typeIds = new HashSet<>(rowEntTypeIdMap.values());
        Map<Long, String> typeAttrMap = queryAttributionTypeMap(typeIds);
        String billAttrTypeName = getAttributionTypeName(billAttributionType);
        // The same name fills both placeholders, so one message is built once and shared by every
        // failing row.
        String errorMsg = ResManager.loadKDString("{0}导入模板中，只允许填写定调薪归属类型为“{1}”的类型。",
            "ApplyBillEntryImportAttrTypeValidator_0", "swc-hcdm-formplugin", billAttrTypeName, billAttrTypeName);
        for (EntryImptBillData billData : dataList) {
            Long entTypeId = rowEntTypeIdMap.get(billData.getStartIndex());
            if (entTypeId == null) {
                continue;
            }
            String entAttrType = typeAttrMap.get(entTypeId);
            // With bill type X and a row reason of type Y the row gets an error; a reason missing
            // from the query result, or one with an empty type, yields no error.
            if (SWCStringUtils.isNotEmpty(entAttrType) && !entAttrType.equals(billAttributionType)) {
                addErrorMsg(importLog, billData, errorMsg);
            }
        }
    }

    private Long parseEntSalaryAdjRsnId(EntryImptBillData billData) {
        JSONObject entryData = billData.getData().getJSONObject("applybillent");
        if (entryData == null) {
            return null;
        }
        JSONObject entSalaryAdjRsn = entryData.getJSONObject("entsalaryadjrsn");
        if (entSalaryAdjRsn == null) {
            return null;
        }
        // getLong may yield null when id is absent; the caller treats null and 0 alike.
        return entSalaryAdjRsn.getLong("id");
    }

    private Map<Long, String> queryAttributionTypeMap(Set<Long> typeIds) {
        if (CollectionUtils.isEmpty(typeIds)) {
            return Collections.emptyMap();
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryadjustrsn");
        DynamicObject[] objects =
            helper.queryOriginalArray("id,attributiontype", new QFilter[] {new QFilter("id", "in", typeIds)});
        if (objects == null || objects.length == 0) {
            return Collections.emptyMap();

        }
        // If the query returns an id twice, the first attribution type is kept.
        return Arrays.stream(objects).collect(
            Collectors.toMap(obj -> obj.getLong("id"), obj -> obj.getString("attributiontype"),
                (first, second) -> first));
    }

    /**
     * Filled lazily through computeIfAbsent, so each code's display name is looked up once per
     * validator instance.
     */
    private final Map<String, String> attrTypeNameCache = new NullableConcurrentHashMap<>(4, true);

    private String getAttributionTypeName(String attributionType) {
        return attrTypeNameCache.computeIfAbsent(attributionType, this::loadAttributionTypeName);
    }

    private String loadAttributionTypeName(String attributionType) {
        if (AdjAttributionTypeEnum.DECATTRTYPE.getCode().equals(attributionType)) {
            // 定薪
            return ResManager.loadKDString("定薪", "ApplyBillEntryImportAttrTypeValidator_2", "swc-hcdm-formplugin");
        } else if (AdjAttributionTypeEnum.ADJATTRTYPE.getCode().equals(attributionType)) {
            // 调薪
            return ResManager.loadKDString("调薪", "ApplyBillEntryImportAttrTypeValidator_3", "swc-hcdm-formplugin");
        }
        // Codes other than the two enum values are shown as the raw code.
        return attributionType;
    }

    /**
     * The row's start index is passed both as the start of the range and as the row the message is
     * attached to.
     */
    private void addErrorMsg(ImportLog importLog, EntryImptBillData billData, String msg) {
        importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(),
            billData.getStartIndex(), msg);
    }
}
