/*
 * Links each imported history row under hcdm_decadjrecord_his to one of the employee's
 * hsbs_empposorgrel records. One query loads these records for every employee in the batch, and
 * they are grouped by employee id. Each row is then sent down one of four paths, depending on
 * whether it already carries an empposorgrel id, an adminorg id, both or neither. A unique match
 * is written back twice: as DynamicObjects into the shared relFieldMap under that row, and as
 * reference JSON nodes into the row data. A row that matches nothing, or matches several records,
 * gets a row error in the ImportLog.
 */
package kd.swc.hcdm.formplugin.decadjrecord.his.impt.validator;

import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
import kd.swc.hcdm.business.domain.decadj.impt.DecAdjCommonImportHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 根据批量导入的一行数据匹配员工任职，匹配失败时记录导入日志。<br><br>
 * <li>
 *     匹配的结果会设置到{{@code relFieldMap}}中，并回填到导入数据中
 * </li>
 * <br>
 * <br>
 *
 */
public class DecAdjInfoHisMatchEmpPosOrgRelValidator extends AbstractValidateHandler {
    private static final Log LOGGER = LogFactory.getLog(DecAdjInfoHisMatchEmpPosOrgRelValidator.class);
    /**
     * JSON key set to true on every reference node this class writes into a row, so filled nodes
     * carry a marker that user-entered ones lack.
     */
    public static final String IS_AUTO_FILL = "$_isAutoFill";
    /**
     * 存放当前服务实例 解析过程中 节点补充属性的引用
     *
     */
    private final Map<ImportBillData, Map<String, Object>> relFieldMap;

    /**
     * Keeps the caller's map itself, not a copy, so every entry added during validate is visible
     * to whoever passed it in.
     */
    public DecAdjInfoHisMatchEmpPosOrgRelValidator(Map<ImportBillData, Map<String, Object>> relFieldMap) {
        this.relFieldMap = relFieldMap;
    }


    @Override
    public ValidatorOrderEnum setValidatorRole() {
        // Returns BEFORE from ValidatorOrderEnum to declare this handler's place in the import
        // framework's validation order.
        return ValidatorOrderEnum.BEFORE;
    }

    @Override
    public void validate(List<ImportBillData> list, ImportLog importLog) {
        validateEmpNumberOrAdminOrgNumber(list, importLog);
    }

    private void validateEmpNumberOrAdminOrgNumber(List<ImportBillData> list,
                                                   ImportLog importLog) {
        // The first pass only gathers employee ids so that a single query can cover the whole
        // batch instead of one query per row.
        List<Long> employeeIdList = new ArrayList<>(10);
        // Rows already in this set were failed by earlier handlers; the second pass skips them so
        // no second error is logged for them.
        Set<Integer> errorRowSet = DecAdjCommonImportHelper.getErrorRowSet(importLog);
        for (ImportBillData importBillData : list) {
            JSONObject data = importBillData.getData();
            JSONObject decAdjRecordHis = data.getJSONObject("hcdm_decadjrecord_his");
            if (decAdjRecordHis == null) {
                continue;
            }
            // An id of 0 means the employee reference is missing or has no id, so such rows add
            // nothing to the query list.
            long employeeId = parseObjectIdFromJsonObject(decAdjRecordHis, "employee");
            if (employeeId != 0L) {
                employeeIdList.add(employeeId);
            }

        }
        // 批量缓存任职匹配
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_empposorgrel");
        // employee.id is loaded so the results can be grouped per employee below, and adminorg.id
        // lets the admin-org path match without another query.
        DynamicObject[] dynamicObjects = helper.load("id,number,startdate,enddate,assignment.id,assignment.number," +
                        "adminorg.id,adminorg.number,adminorg.name,employee.id",
                new QFilter[]{new QFilter("isdeleted", "=", "0"),
                        new QFilter("employee", "in", employeeIdList),
                        // 任职状态分类为 1010 的任职
                        new QFilter("posstatus.poststatecls.id", "=", 1010L)
                });
        // With no records found, the row loop still runs against an empty grouping, so rows that
        // match nothing get their errors as usual.
        if (dynamicObjects == null || dynamicObjects.length == 0L) {
            dynamicObjects = new DynamicObject[0];
        }
        // 转分组
        Map<Long, List<DynamicObject>> empPosOrgRelIdMap =
                Arrays.stream(dynamicObjects).collect(Collectors.groupingBy(item -> item.getLong("employee.id")));
        // 数据校验
        for (ImportBillData importBillData : list) {
            // The error set is keyed by a row's start index, so the same index is used to look it
            // up here.
            int startIndex = importBillData.getStartIndex();
            if (errorRowSet.contains(startIndex)) {
                // 该行已经异常，不继续
                continue;
            }
            JSONObject data = importBillData.getData();
            JSONObject decAdjRecordHis = data.getJSONObject("hcdm_decadjrecord_his");
            if (decAdjRecordHis == null) {
                continue;
            }
            long tempEmployeeId = parseObjectIdFromJsonObject(decAdjRecordHis, "employee");
            if (tempEmployeeId == 0L) {
                continue;
            }
            // This may be null when the employee has no loaded records; each path below checks for
            // an empty list before using it.
            List<DynamicObject> empPosOrgRelList = empPosOrgRelIdMap.get(tempEmployeeId);

            long tempEmpPosOrgRelId = parseObjectIdFromJsonObject(decAdjRecordHis,
                    "empposorgrel");
            long tempAdminOrgId = parseObjectIdFromJsonObject(decAdjRecordHis,
                    "adminorg");
            // Rows without a parseable start date are skipped with no error, because the date-only
            // path cannot match a record without it.
            Date recordStartDate = parseDate(decAdjRecordHis, "startdate");
            if (recordStartDate == null) {
                continue;
            }
            // 根据空值进行逐步推进，匹配任职
            boolean hasEmpPosOrgRel = tempEmpPosOrgRelId != 0L;
            // The two flags pick the path: neither means match by date only, both means confirm
            // the given id, one alone means match by that field.
            boolean hasAdminOrg = tempAdminOrgId != 0L;
            // 都没有的情况
            if (!hasEmpPosOrgRel && !hasAdminOrg) {
                // 查询该人在当前生效日期期间是否有任职，若有直接作为任职填充进去即可，多条则进行错误提示收集
                List<DynamicObject> empRelMatchResult = filterEmpPosOrgRel(empPosOrgRelList, decAdjRecordHis);
                // Only this path filters by the record's start date; the other three paths search
                // all of the employee's loaded records.
                validateEffectiveDateOnly(importLog, importBillData, empRelMatchResult, recordStartDate);
                continue;
            }
            // 都有的情况
            if (hasEmpPosOrgRel && hasAdminOrg) {
                // 找到任职ID即可。 找不到反而不错误
                validateAllThreeFields(importLog, importBillData, empPosOrgRelList, tempEmpPosOrgRelId,
                        tempAdminOrgId);
                continue;
            }
            // 只有任职ID的情况
            // 如果能查询到任职ID，则将其中的任职分配和行政组织填充到关联属性中
            if (hasEmpPosOrgRel) {
                // Reached only when the row has an empposorgrel id and no adminorg id.
                validateEffectiveDateAndPositionCode(importLog, importBillData, empPosOrgRelList, tempEmpPosOrgRelId);
                continue;
            }
            // 只有行政组织的情况
            validateEffectiveDateAndAdminOrg(importLog, importBillData, empPosOrgRelList, tempAdminOrgId);
        }
    }

    /**
     * 只有生效日期的情况，如果查询到了任职，则继续填充相关信息
     *
     * @param importBillData 当前数据
     * @param empRelMatchResult 查询到的任职
     */
    private void validateEffectiveDateOnly(ImportLog importLog,
                                           ImportBillData importBillData,
                                           List<DynamicObject> empRelMatchResult, Date recordStartDate) {
        // 若没有任职，则进行异常提示处理
        if (CollectionUtils.isEmpty(empRelMatchResult)) {
            // Zero records cover the date, which also happens when empPosOrgRelList was null,
            // since filterEmpPosOrgRel then returns an empty list.
            writeErrorMsg(importBillData, importLog,
                    ResManager.loadKDString("生效日期{0}下未匹配到对应任职，请调整。",
                            "DecAdjInfoHisMatchEmpPosOrgRelValidator_0", "swc-hcdm-formplugin",
                            SWCDateTimeUtils.formatDate(recordStartDate)));
            return;
        }
        // 若查询到多个任职，则进行异常提示处理
        if (empRelMatchResult.size() > 1) {
            // The numbers of all candidate records are joined into the message so the user can
            // choose one, e.g. two overlapping records produce "number1、number2".
            List<String> collect =
                    empRelMatchResult.stream().map(item -> item.getString("number")).collect(Collectors.toList());
            writeErrorMsg(importBillData, importLog, ResManager.loadKDString("系统中同一生效日期{0}" +
                            "存在多条任职{1}，历史数据导入需关联其中一条任职，请填写任职编号或行政组织。",
                    "DecAdjInfoHisMatchEmpPosOrgRelValidator_3", "swc-hcdm-formplugin",
                    SWCDateTimeUtils.formatDate(recordStartDate), String.join("、", collect)));
            // Exactly one record covers the date, so all three references (empposorgrel,
            // assignment, adminorg) are filled from it.
            return;
        }
        // 若查询到一个任职，则进行填充
        DynamicObject matched = empRelMatchResult.get(0);
        // 1. 填充任职
        setEmpPosOrgRelValue(matched, importBillData);
        // 2. 填充任职分配
        setAssignmentValue(matched, importBillData);
        // 3. 填充行政组织
        setAdminOrgValue(matched, importBillData);
    }

    /**
     * 三者都已经填写了的匹配，直接继续查询即可
     *
     * @param importBillData 当前数据
     * @param empRelMatchResult 查询到的任职
     */
    private void validateAllThreeFields(ImportLog importLog,
                                        ImportBillData importBillData,
                                        List<DynamicObject> empRelMatchResult,
                                        long tempEmpPosOrgRelId,
                                        long tempAdminOrgId) {
        // 三者都有，所以理论上不会存在找不到任职的情况，所以这里忽略空值做判断
        if (CollectionUtils.isEmpty(empRelMatchResult)) {
            // Returns silently: an employee with no loaded records gets no error on this path.
            return;
        }
        // 跳过行政组织判断
        for (DynamicObject empRel : empRelMatchResult) {
            // Only the id is compared; the row's adminorg id is not checked against the matched
            // record, and only assignment is filled here.
            if (empRel.getLong("id") == tempEmpPosOrgRelId) {
                // 找到任职，直接进行 任职分配结束遍历
                setAssignmentValue(empRel, importBillData);
                return;
            }
        }
    }

    /**
     * 只有：生效日期，任职编号两个条件时，查找填写的任职编号对应的任职，
     * 若找到，则继续填充相关属性
     *
     * @param importBillData 当前数据
     * @param empRelMatchResult 查询到的任职
     */
    private void validateEffectiveDateAndPositionCode(ImportLog importLog,
                                                      ImportBillData importBillData,
                                                      List<DynamicObject> empRelMatchResult, long tempEmpPosOrgRelId) {
        // 没有任职时不处理
        if (CollectionUtils.isEmpty(empRelMatchResult)) {
            return;
        }
        // 跳过行政组织判断
        for (DynamicObject empRel : empRelMatchResult) {
            // If no record has this id, the loop ends and the row passes with nothing filled and
            // no error logged.
            if (empRel.getLong("id") == tempEmpPosOrgRelId) {
                // 找到任职，填充任职分配和行政组织后结束遍历
                setAssignmentValue(empRel, importBillData);
                // The adminorg node the user left empty is filled from the matched record, next to
                // assignment.
                setAdminOrgValue(empRel, importBillData);
                return;
            }
        }
    }

    /**
     * 只有：生效日期，行政组织两个条件时，查询这条任职并给关联属性赋值；
     *
     * @param importBillData 当前数据
     * @param empRelMatchResult 查询到的任职
     */
    private void validateEffectiveDateAndAdminOrg(ImportLog importLog,
                                                  ImportBillData importBillData,
                                                  List<DynamicObject> empRelMatchResult, long tempAdminOrgId) {

        // 按行政组织过滤任职，匹配不到或匹配到多条时记录错误
        if (CollectionUtils.isEmpty(empRelMatchResult)) {
            return;
        }
        // Keeps every record whose adminorg id equals the row's, whatever its dates; e.g. two
        // records in the same org give two results.
        List<DynamicObject> result = new ArrayList<>(empRelMatchResult.size());
        for (DynamicObject empRel : empRelMatchResult) {
            if (empRel.getLong("adminorg.id") == tempAdminOrgId) {
                result.add(empRel);
            }
        }
        // The row JSON is read again here because the error messages need the display values
        // entered for employee and admin org.
        JSONObject data = importBillData.getData();
        JSONObject jsonObject = data.getJSONObject("hcdm_decadjrecord_his");
        if (jsonObject == null) {
            return;
        }
        JSONObject adminOrg = jsonObject.getJSONObject("adminorg");
        // No record in the given org: the message uses the adminorg name and the employee's
        // empnumber, and nothing is logged if either node is missing.
        if (result.isEmpty()) {
            JSONObject employee = jsonObject.getJSONObject("employee");
            if (adminOrg == null || employee == null) {
                return;
            }
            String empNumber = employee.getString("empnumber");
            String adminOrgName = adminOrg.getString("name");
            writeErrorMsg(importBillData, importLog,
                    ResManager.loadKDString("所填写的行政组织“{0}”与员工“{1}”非同一员工，无法导入，请检查核对。",
                            "DecAdjInfoHisMatchEmpPosOrgRelValidator_5", "swc-hcdm-formplugin"
                            , adminOrgName, empNumber));
            return;
        }
        // 错误日志记录
        if (result.size() > 1) {
            // When the adminorg node is absent, the ambiguous case returns without logging an
            // error.
            if (adminOrg == null) {
                return;
            }
            String adminOrgName = adminOrg.getString("name");
            List<String> collect =
                    result.stream().map(item -> item.getString("number")).collect(Collectors.toList());
            writeErrorMsg(importBillData, importLog,
                    ResManager.loadKDString("所填写的行政组织{0}关联多条任职{1}，历史数据导入需关联其中一条任职，请填写任职编号以确保唯一。",
                            "DecAdjInfoHisMatchEmpPosOrgRelValidator_4", "swc-hcdm-formplugin",
                            adminOrgName,
                            String.join("、", collect)));
            return;
        }
        // 填充任职 和 任职分配
        DynamicObject empRel = result.get(0);
        // 填充任职
        setEmpPosOrgRelValue(empRel, importBillData);
        // 填充任职分配
        setAssignmentValue(empRel, importBillData);
    }


    /**
     * 筛选生效日期落在任职起止日期之内的任职
     *
     * @param empPosOrgRelList 员工任职
     * @param decAdjRecordHis 数据
     * @return List<DynamicObject>
     */
    private List<DynamicObject> filterEmpPosOrgRel(List<DynamicObject> empPosOrgRelList, JSONObject decAdjRecordHis) {
        // A null list (employee without records) or null row data yields an empty list, which the
        // caller reports as no match.
        if (CollectionUtils.isEmpty(empPosOrgRelList) || decAdjRecordHis == null) {
            return Collections.emptyList();
        }
        // The date is parsed again from the row rather than passed in; the caller has already
        // checked that it parses.
        Date recordStartDate = parseDate(decAdjRecordHis, "startdate");
        if (recordStartDate == null) {
            return Collections.emptyList();
        }
        List<DynamicObject> result = new ArrayList<>(empPosOrgRelList.size());
        for (DynamicObject empPos : empPosOrgRelList) {
            Date startDate = empPos.getDate("startdate");
            Date endDate = empPos.getDate("enddate");
            // A record is kept unless the date falls before its start day or after its end day.
            // For example, a record from 2020-01-01 to 2020-12-31 and a date of 2021-03-01 gives
            // dayAfter true, so that record is skipped.
            if (SWCDateTimeUtils.dayBefore(recordStartDate, startDate) || SWCDateTimeUtils.dayAfter(recordStartDate,
                    endDate)) {
                // 生效日期在这个任职开始之前的情况，跳过
                // 也可能是在这个任职结束之后的情况
                continue;
            }
            result.add(empPos);
        }
        return result;
    }

    private void setEmpPosOrgRelValue(DynamicObject empPosOrgRel,
                                      ImportBillData importBillData) {
        JSONObject data = importBillData.getData();
        JSONObject decAdjRecordHis = data.getJSONObject("hcdm_decadjrecord_his");
        if (decAdjRecordHis == null) {
            return;
        }

        // One map is created per row on first use and reused for later fields, so filling all
        // three references leaves three keys in the same map.
        Map<String, Object> tempMap = relFieldMap.computeIfAbsent(importBillData, item -> new HashMap<>(16));
        tempMap.put("empposorgrel", empPosOrgRel);

        // 将匹配到的任职对象放入数据中
        decAdjRecordHis.put("$_matchEmpPosOrgRelObject", empPosOrgRel);
        // The reference node has id and number, with $imptattr naming number as its import
        // attribute and $basedataentity naming hsbs_empposf7query as its base data.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("number", empPosOrgRel.getString("number"));
        jsonObject.put("$basedataentity", "hsbs_empposf7query");
        jsonObject.put("id", empPosOrgRel.getLong("id"));
        jsonObject.put("$imptattr", "number");
        jsonObject.put("$basedataBelongEntity", "hcdm_decadjrecord_his");
        jsonObject.put(IS_AUTO_FILL, true);
        decAdjRecordHis.put("empposorgrel", jsonObject);
    }

    private void setAssignmentValue(DynamicObject empPosOrgRel,
                                    ImportBillData importBillData) {
        // The assignment goes into relFieldMap before the row JSON is checked, so the map is
        // updated even when the row has no hcdm_decadjrecord_his node.
        Map<String, Object> tempMap = relFieldMap.computeIfAbsent(importBillData, item -> new HashMap<>(16));
        DynamicObject assignment = empPosOrgRel.getDynamicObject("assignment");
        tempMap.put("assignment", assignment);
        JSONObject data = importBillData.getData();
        JSONObject decAdjRecordHis = data.getJSONObject("hcdm_decadjrecord_his");
        if (decAdjRecordHis == null) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("number", assignment.getString("number"));
        jsonObject.put("$basedataentity", "hsbs_assignment");
        jsonObject.put("id", assignment.getLong("id"));
        jsonObject.put("$imptattr", "number");
        jsonObject.put("$basedataBelongEntity", "hcdm_decadjrecord_his");
        jsonObject.put(IS_AUTO_FILL, true);
        decAdjRecordHis.put("assignment", jsonObject);
    }

    private void setAdminOrgValue(DynamicObject empPosOrgRel,
                                  ImportBillData importBillData) {
        Map<String, Object> tempMap = relFieldMap.computeIfAbsent(importBillData, item -> new HashMap<>(16));
        // As with assignment, relFieldMap gets the adminorg even when the row JSON node is
        // missing.
        DynamicObject adminOrg = empPosOrgRel.getDynamicObject("adminorg");
        tempMap.put("adminorg", adminOrg);
        JSONObject data = importBillData.getData();
        JSONObject decAdjRecordHis = data.getJSONObject("hcdm_decadjrecord_his");
        if (decAdjRecordHis == null) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("number", adminOrg.getString("number"));
        jsonObject.put("$basedataentity", "haos_adminorg");
        jsonObject.put("id", adminOrg.getLong("id"));
        jsonObject.put("$imptattr", "number");
        jsonObject.put("$basedataBelongEntity", "hcdm_decadjrecord_his");
        jsonObject.put(IS_AUTO_FILL, true);
        decAdjRecordHis.put("adminorg", jsonObject);
    }

    /**
     * 错误日志写入
     *
     * @param importBillData 数据
     * @param importLog 日志
     * @param errorMsg 信息
     */
    private void writeErrorMsg(ImportBillData importBillData, ImportLog importLog, String errorMsg) {
        // The error is logged against the row's full start-to-end index range on its sheet.
        importLog.writeRowLog(importBillData.getSheetName(), importBillData.getStartIndex(),
                importBillData.getEndIndex(),
                errorMsg);
    }

    /**
     * Returns 0 when the container, the field node or its id is missing; every caller treats 0 as
     * "not filled".
     */
    private long parseObjectIdFromJsonObject(JSONObject jsonObject, String fieldNumber) {
        if (jsonObject == null) {
            return 0L;
        }
        JSONObject object = jsonObject.getJSONObject(fieldNumber);
        if (object == null) {
            return 0L;
        }
        // The id is read as a boxed Long so that an absent id comes back as null, which then maps
        // to 0.
        Long id = object.getLong("id");
        if (id == null) {
            return 0L;
        }
        return id;
    }

    /**
     * Returns null for a blank value or a ParseException; callers treat null as "no date" and skip
     * the row or return an empty match.
     */
    private Date parseDate(JSONObject jsonObject, String key) {
        try {
            String date = jsonObject.getString(key);
            if (SWCStringUtils.isEmpty(date)) {
                return null;
            }
            return SWCDateTimeUtils.parseDate(date);
        } catch (ParseException ex) {
            LOGGER.info("parseDate error", ex.getMessage());
            return null;
        }
    }

}
