/*
 * Checks the employee and position-relation (empposorgrel) pair on delete-import rows before the
 * main import runs, since setValidatorRole returns BEFORE. validate skips rows already flagged in
 * the import log and rows without an employee number, then splits the rest. Rows with a position
 * number go to validateEmpPosMatch, which loads those relations by number and flags rows whose
 * employee differs. Rows without one are grouped by employee for matchDecAdjByEmpNumber, which
 * runs one bulk query on hcdm_decadjrecord and hands each row to matchSingleRow. That method
 * either writes the single matching position back into the row's JSON or flags the row when
 * several positions match.
 */
package kd.swc.hcdm.formplugin.decadjrecord.file.impt.validator.delete;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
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
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;
import kd.swc.hcdm.business.domain.decadj.impt.DecAdjCommonImportHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 删除定调薪导入校验：员工信息-任职编号校验。
 * <p>
 * <ul>
 *     <li>任职编号不填写：按人员编号+标准预算项目+开始日期+结束日期查询定调薪记录，唯一任职时回写任职，多条任职时检验不通过</li>
 *     <li>任职编号填写：校验员工与任职编号是否匹配，不匹配检验不通过</li>
 * </ul>
 */
public class DeleteDecAdjByEmpPosValidator extends AbstractValidateHandler {

    /**
     * Key of the entity object inside each ImportBillData; every attribute read and write-back in
     * this class passes it to DecAdjCommonImportHelper.
     */
    private final String entityKey;

    public DeleteDecAdjByEmpPosValidator(String entityKey) {
        this.entityKey = entityKey;
    }

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.BEFORE;
    }

    @Override
    public void validate(List<ImportBillData> list, ImportLog importLog) {
        // Start indexes of rows that earlier validators already flagged. Both passes skip these
        // rows, so a row that has already failed gets no further messages from this validator.
        Set<Integer> errorRowSet = DecAdjCommonImportHelper.getErrorRowSet(importLog);

        // Maps an employee number to its rows that have no position number. Several rows of one
        // employee share one list, but each row is still matched on its own in matchSingleRow.
        Map<String, List<ImportBillData>> noEmpPosBillDataMap = new HashMap<>(16);
        Set<String> needCheckEmpNumbers = new HashSet<>(16);
        // Only feeds the emptiness checks below; validateEmpPosMatch rereads each row's numbers
        // itself instead of using this set.
        Set<String> filledEmpPosNumbers = new HashSet<>(16);

        for (ImportBillData billData : list) {
            if (errorRowSet.contains(billData.getStartIndex())) {
                continue;
            }
            // Rows with no employee number are ignored by both scenarios and keep whatever state
            // they already have.
            String empNumber = DecAdjCommonImportHelper.parseObjectAttr(billData, entityKey, "employee", "empnumber");
            if (SWCStringUtils.isEmpty(empNumber)) {
                continue;
            }

            String empPosNumber = DecAdjCommonImportHelper.parseObjectAttr(billData, entityKey, "empposorgrel", "number");
            if (SWCStringUtils.isEmpty(empPosNumber)) {
                needCheckEmpNumbers.add(empNumber);
                noEmpPosBillDataMap.computeIfAbsent(empNumber, k -> new ArrayList<>()).add(billData);
            } else {
                filledEmpPosNumbers.add(empPosNumber);
            }
        }

        // Both sets are empty when every row was skipped, so no query is issued at all.
        if (CollectionUtils.isEmpty(needCheckEmpNumbers) && CollectionUtils.isEmpty(filledEmpPosNumbers)) {
            return;
        }

        // 场景一：填写了任职编号，校验员工与任职的匹配关系
        if (!CollectionUtils.isEmpty(filledEmpPosNumbers)) {
            // The two passes touch disjoint rows, because each row lands in exactly one of the two
            // sets above.
            validateEmpPosMatch(list, importLog, filledEmpPosNumbers, errorRowSet);
        }

        // 场景二：未填写任职编号，按员工编号+标准预算项目+日期范围查询定调薪档案
        if (!CollectionUtils.isEmpty(needCheckEmpNumbers)) {
            matchDecAdjByEmpNumber(importLog, needCheckEmpNumbers, noEmpPosBillDataMap);
        }
    }

    /**
     * 校验填写任职编号时，员工与任职是否匹配
     */
    private void validateEmpPosMatch(List<ImportBillData> list, ImportLog importLog,
                                     Set<String> filledEmpPosNumbers, Set<Integer> errorRowSet) {
        // A single query covers every filled position number. Numbers with no record get no map
        // entry, and their rows are not flagged here.
        DynamicObject[] empPosOrgRels = new SWCDataServiceHelper("hsbs_empposorgrel")
                .queryOriginalArray("id,number,employee.empnumber",
                        new QFilter[]{new QFilter("number", "in", filledEmpPosNumbers)});

        if (empPosOrgRels == null || empPosOrgRels.length == 0) {
            return;
        }

        // Grouped by number; when a number returns more than one record, only the first in query
        // order is compared below.
        Map<String, List<DynamicObject>> empPosByNumberMap = Arrays.stream(empPosOrgRels)
                .collect(Collectors.groupingBy(e -> e.getString("number")));

        for (ImportBillData billData : list) {
            if (errorRowSet.contains(billData.getStartIndex())) {
                continue;
            }

            String empPosNumber = DecAdjCommonImportHelper.parseObjectAttr(billData, entityKey, "empposorgrel", "number");
            String empNumber = DecAdjCommonImportHelper.parseObjectAttr(billData, entityKey, "employee", "empnumber");

            if (SWCStringUtils.isEmpty(empPosNumber) || SWCStringUtils.isEmpty(empNumber)) {
                continue;
            }

            List<DynamicObject> empPosList = empPosByNumberMap.get(empPosNumber);
            if (CollectionUtils.isEmpty(empPosList)) {
                continue;
            }

            DynamicObject empPos = empPosList.get(0);
            String empPosEmpNumber = empPos.getString("employee.empnumber");
            // A relation with no employee number counts as a match, so only a known, differing
            // employee raises the error. For example, a row with employee E1 and a position whose
            // employee is E2 is flagged.
            if (SWCStringUtils.isEmpty(empPosEmpNumber) || empNumber.equals(empPosEmpNumber)) {
                continue;
            }

            DecAdjCommonImportHelper.writeRowErrorMsg(billData, importLog, ResManager.loadKDString("所填写的员工“{0}”与任职经历“{1}”非同一员工，无法导入，请检查核对。",
                    "DecAdjEmployeeEmpPosMatchValidator_0", "swc-hcdm-formplugin", empNumber, empPosNumber));
        }
    }

    /**
     * 按员工编号+标准预算项目+日期范围查询定调薪档案，自动回写任职ID
     */
    private void matchDecAdjByEmpNumber(ImportLog importLog, Set<String> needCheckEmpNumbers,
                                        Map<String, List<ImportBillData>> noEmpPosBillDataMap) {
        // These three sets hold the union of item numbers, start dates and end dates over all rows
        // without a position, so one query can pre-filter records. The exact per-row comparison
        // happens later in matchSingleRow.
        Set<String> allItemNumbers = new HashSet<>(16);
        Set<Date> allStartDates = new HashSet<>(16);
        Set<Date> allEndDates = new HashSet<>(16);
        boolean anyBlankItem = false;
        boolean anyBlankStartDate = false;
        for (List<ImportBillData> billDataList : noEmpPosBillDataMap.values()) {
            for (ImportBillData billData : billDataList) {
                String itemNumber = DecAdjCommonImportHelper.parseObjectAttr(billData, entityKey, "standarditem",
                        "number");
                if (!SWCStringUtils.isEmpty(itemNumber)) {
                    allItemNumbers.add(itemNumber);
                } else {
                    anyBlankItem = true;
                }
                JSONObject entityObject = DecAdjCommonImportHelper.getEntityObject(billData, entityKey);
                if (entityObject != null) {
                    Date startDate = parseDate(entityObject, "startdate");
                    if (startDate != null) {
                        allStartDates.add(startDate);
                    } else {
                        anyBlankStartDate = true;
                    }
                    Date endDate = parseDate(entityObject, "enddate");
                    // A missing end date becomes the maximum business end date, the same default
                    // that finalEndDate uses in matchSingleRow, so records stored with that open
                    // end can pass the enddate filter.
                    allEndDates.add(endDate != null ? endDate : SWCDateTimeUtils.getMaxBsled());
                }
            }
        }

        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("employee.empnumber",
                "in", needCheckEmpNumbers));
        // Only records whose isdeleted flag is "0" are candidates.
        filters.add(new QFilter("isdeleted", "=", "0"));
        // Each optional filter is added only when no row left that value blank. Because
        // the sets are unions, a record can pass with row A's item and row B's dates, which is why
        // every row is matched again on its own.
        if (!anyBlankItem && !CollectionUtils.isEmpty(allItemNumbers)) {
            filters.add(new QFilter("standarditem.number",
                    "in", allItemNumbers));
        }
        if (!anyBlankStartDate && !CollectionUtils.isEmpty(allStartDates)) {
            filters.add(new QFilter("startdate", "in", allStartDates));
        }
        if (!CollectionUtils.isEmpty(allEndDates)) {
            filters.add(new QFilter("enddate", "in", allEndDates));
        }

        DynamicObject[] decAdjRecords = new SWCDataServiceHelper("hcdm_decadjrecord")
                .queryOriginalArray("id,empposorgrel.id,empposorgrel.number,employee.empnumber,standarditem.number,startdate,enddate",
                        filters.toArray(new QFilter[0]));

        if (decAdjRecords == null || decAdjRecords.length == 0) {
            return;
        }

        // Records are grouped per employee so that each row is compared only with its own
        // employee's records. Rows of employees with no records are left untouched and are not
        // flagged.
        Map<String, List<DynamicObject>> empToRecordsMap = Arrays.stream(decAdjRecords)
                .collect(Collectors.groupingBy(e -> e.getString("employee.empnumber")));

        for (Map.Entry<String, List<ImportBillData>> entry : noEmpPosBillDataMap.entrySet()) {
            String empNumber = entry.getKey();
            List<DynamicObject> records = empToRecordsMap.get(empNumber);
            if (CollectionUtils.isEmpty(records)) {
                continue;
            }

            for (ImportBillData billData : entry.getValue()) {
                matchSingleRow(billData, importLog, records);
            }
        }
    }

    /**
     * 单行匹配定调薪档案：按标准预算项目+开始/结束日期精确匹配，回写任职ID或报错
     */
    private void matchSingleRow(ImportBillData billData, ImportLog importLog, List<DynamicObject> records) {
        JSONObject entityObject = DecAdjCommonImportHelper.getEntityObject(billData, entityKey);
        if (entityObject == null) {
            return;
        }

        String itemNumber = DecAdjCommonImportHelper.parseObjectAttr(billData, entityKey, "standarditem",
                "number");
        Date startDate = parseDate(entityObject, "startdate");
        Date endDate = parseDate(entityObject, "enddate");
        Date finalEndDate = endDate != null ? endDate : SWCDateTimeUtils.getMaxBsled();

        // A blank item number or start date in the row acts as a wildcard, but the end date must
        // always equal the record's. For example, a row with item I1 and no start or end date
        // matches every I1 record whose enddate is the maximum business end date.
        List<DynamicObject> matched = records.stream()
                .filter(r -> (SWCStringUtils.isEmpty(itemNumber) || itemNumber.equals(
                        r.getString("standarditem.number")))
                        && (startDate == null || startDate.equals(r.getDate("startdate")))
                        && finalEndDate.equals(r.getDate("enddate")))
                .collect(Collectors.toList());

        // Matched records are collapsed by position number, keeping the first record per number in
        // stream order, and records with a blank position number are ignored. So two records on
        // the same position count as one and still allow write-back.
        Map<String, DynamicObject> uniquePosMap = new LinkedHashMap<>();
        for (DynamicObject record : matched) {
            String posNumber = record.getString("empposorgrel.number");
            if (!SWCStringUtils.isEmpty(posNumber)) {
                uniquePosMap.putIfAbsent(posNumber, record);
            }
        }

        // Zero distinct positions leaves the row unchanged and unflagged. Several positions flag
        // the row, with all their numbers joined by "、" in the message.
        if (uniquePosMap.size() == 1) {
            DynamicObject record = uniquePosMap.values().iterator().next();
            writeBackEmpPosId(billData, record.getLong("empposorgrel.id"),
                    record.getString("empposorgrel.number"));
        } else if (uniquePosMap.size() > 1) {
            String posNumbers = String.join("、", uniquePosMap.keySet());
            DecAdjCommonImportHelper.writeRowErrorMsg(billData, importLog, ResManager.loadKDString("该人员存在多条任职，任职编号{0}，需先填写任职编号，再进行导入。",
                    "DecAdjMultipleEmpPosOrgRelValidator_0", "swc-hcdm-formplugin", posNumbers));
        }
    }

    /**
     * Accepts a Date, a Long of epoch milliseconds, text of a long, or date text (yyyy-MM-dd) as the
     * other import validators read it. Anything else yields null, which callers treat as not filled.
     */
    private Date parseDate(JSONObject entityObject, String fieldKey) {
        Object value = entityObject.get(fieldKey);
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Long) {
            return new Date((Long) value);
        }
        try {
            return value.toString().matches("\\d+") ? new Date(Long.parseLong(value.toString())) : SWCDateTimeUtils.parseDate(value.toString());
        } catch (NumberFormatException | java.text.ParseException e) {
            return null;
        }
    }

    private void writeBackEmpPosId(ImportBillData billData, long empPosId, String empPosNumber) {
        JSONObject entityObject = DecAdjCommonImportHelper.getEntityObject(billData, entityKey);
        if (entityObject == null) {
            return;
        }
        // Creates the empposorgrel object when the row has none; otherwise the existing object
        // keeps its other keys and only the four below are overwritten.
        JSONObject empPosObj = entityObject.getJSONObject("empposorgrel");
        if (empPosObj == null) {
            empPosObj = new JSONObject();
            entityObject.put("empposorgrel", empPosObj);
        }
        // 按编码引入任职，并写入$imptattr和$useExtKey
        empPosObj.put("$imptattr", "number");
        empPosObj.put("$useExtKey", "empposorgrel.number");
        empPosObj.put("id", empPosId);
        empPosObj.put("number", empPosNumber);
    }
}
