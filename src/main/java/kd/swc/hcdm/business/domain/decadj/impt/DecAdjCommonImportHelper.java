/*
 * Static helpers for a record import. Two hooks adjust base-data lookups before they run. The
 * getters read a row's JSON data by entity key, field and optional attribute. The log helpers
 * record row errors and drop rows that already have one. Both sides identify a row by its start
 * index: it is the row number written to the log and the value checked when filtering. The last
 * two methods build a per-table map of whether items use salary ranks, and use such a flag to
 * decide whether a row must carry an explicit amount.
 */
package kd.swc.hcdm.business.domain.decadj.impt;

import kd.sdk.swc.hcdm.common.enums.StdScmMatchTypeEnum;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.entity.DynamicObject;
import java.util.Map;
import java.util.HashMap;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs;

/**
 * 定调薪记录导入公共帮助类：行数据读取、行错误记录、基础资料查询条件
 */
public final class DecAdjCommonImportHelper {
    private DecAdjCommonImportHelper() {
    }

    /** 人员查询带出工号、姓名（按工号+姓名去重） */
    public static void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
        String entity = args.getBaseDataName();
        // Either employee entity gets the two columns added to its selection; any other entity
        // passes through unchanged.
        if ("hsbs_employee".equals(entity) || "hrpi_employee".equals(entity)) {
            args.getSelectFields().add("empnumber");
            args.getSelectFields().add("name");
        }
    }

    /** 任职经历不是启用/审核类基础资料：只按导入值匹配，并带出起止日期 */
    public static void beforeQueryRefBdForPos(BeforeQueryRefBdEventArgs args) {
        List<QFilter> filters = new ArrayList<>();
        for (QFilter filter : args.getFilters()) {
            // Drops enable and status conditions, ignoring case; every other filter, including the
            // match on the imported value, is kept.
            if (!"enable".equalsIgnoreCase(filter.getProperty()) && !"status".equalsIgnoreCase(filter.getProperty())) {
                filters.add(filter);
            }
        }
        // The filtered list replaces the original array, so the removed conditions never reach the
        // query.
        args.setFilters(filters.toArray(new QFilter[0]));
        args.getSelectFields().add("startdate");
        args.getSelectFields().add("enddate");
    }

    /** 行中实体的数据 */
    public static JSONObject getEntityObject(ImportBillData billData, String entityKey) {
        JSONObject data = billData.getData();
        // Yields null when the row has no data or no object under this entity key.
        return data == null ? null : data.getJSONObject(entityKey);
    }

    /** 行中基础资料字段的属性值（如 employee.empnumber） */
    public static String parseObjectAttr(ImportBillData billData, String entityKey, String field, String attr) {
        Object v = getDataFromBillData(billData, entityKey, field, attr);
        return v == null ? null : v.toString();
    }

    public static Object getDataFromBillData(ImportBillData billData, String entityKey, String field) {
        JSONObject entity = getEntityObject(billData, entityKey);
        return entity == null ? null : entity.get(field);
    }

    public static Object getDataFromBillData(ImportBillData billData, String entityKey, String field, String attr) {
        Object ref = getDataFromBillData(billData, entityKey, field);
        // Returns null when the field is absent or holds a plain value rather than a nested
        // object.
        return ref instanceof JSONObject ? ((JSONObject) ref).get(attr) : null;
    }

    public static void writeRowErrorMsg(ImportBillData billData, ImportLog importLog, String msg) {
        // The start index is passed as the row number, and getErrorRowSet and
        // getNotErrorImportBillData match on the same value.
        importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(), msg);
    }

    public static void addErrorMsg(ImportBillData billData, ImportLog importLog, String msg) {
        writeRowErrorMsg(billData, importLog, msg);
    }

    /** 已有错误的行号 */
    public static Set<Integer> getErrorRowSet(ImportLog importLog) {
        Set<Integer> rows = new HashSet<>();
        // Collects row numbers from every entry of the error map into one set, so a row number
        // logged under any key counts as an error.
        importLog.getRowErrors().values().forEach(m -> rows.addAll(m.keySet()));
        return rows;
    }

    /** 尚无错误的行 */
    public static List<ImportBillData> getNotErrorImportBillData(List<ImportBillData> dataList, ImportLog importLog) {
        Set<Integer> errors = getErrorRowSet(importLog);
        List<ImportBillData> list = new ArrayList<>();
        for (ImportBillData billData : dataList) {
            // Rows are compared only by start index, so a multi-row record is excluded only when
            // its first row was logged.
            if (!errors.contains(billData.getStartIndex())) {
                list.add(billData);
            }
        }
        return list;
    }

    /** 各标准表中项目是否使用薪档（isusesalaryrank），按标准表、项目 */
    public static Map<Long, Map<Long, Boolean>> collectStdTableItemUseRankMap(Map<String, Map<String, Object>> calculateResult) {
        Map<Long, Map<Long, Boolean>> result = new HashMap<>();
        for (Map<String, Object> row : calculateResult.values()) {
            // Rows missing a table id or an item id are skipped rather than mapped.
            if (row == null || row.get("salarystdv") == null || row.get("standarditem") == null) {
                continue;
            }
            // A missing or non-Boolean flag counts as false; a later row for the same table and
            // item overwrites an earlier one.
            result.computeIfAbsent(DynamicObject.toLong(row.get("salarystdv")), k -> new HashMap<>())
                .put(DynamicObject.toLong(row.get("standarditem")), Boolean.TRUE.equals(row.get("isusesalaryrank")));
        }
        return result;
    }

    /**
     * 对照属性或标准数据匹配时，未填薪等（或使用薪档而未填薪档）、也未匹配到标准金额的行须填写金额；返回错误消息，无错误为 null
     */
    public static String checkAmountMustInput(String matchType, String excelAmount, String excelGrade, String excelRank, boolean isItemUseRank,
        BigDecimal matchAmount) {
        boolean byTable = StdScmMatchTypeEnum.CONTRAST_PROP_MATCH.getCode().equals(matchType) || StdScmMatchTypeEnum.STANDARD_DATA_MATCH.getCode().equals(matchType);
        boolean gradeRankFilled = excelGrade != null && !excelGrade.isEmpty() && (!isItemUseRank || excelRank != null && !excelRank.isEmpty());
        // Example: match by table, grade filled, item uses ranks, rank empty, and no entered or
        // matched amount gives the error; with the rank filled it returns null. For other match
        // types, any row with neither amount gets the error.
        if ((excelAmount == null || excelAmount.isEmpty()) && matchAmount == null && (!byTable || !gradeRankFilled)) {
            return ResManager.loadKDString("未匹配到标准金额，请填写“金额”。", "DecAdjCommonImportHelper_0", "swc-hcdm-business");
        }
        return null;
    }
}
