package kd.swc.hcdm.business.domain.decadj.impt;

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
        if ("hsbs_employee".equals(entity) || "hrpi_employee".equals(entity)) {
            args.getSelectFields().add("empnumber");
            args.getSelectFields().add("name");
        }
    }

    /** 任职经历不是启用/审核类基础资料：只按导入值匹配，并带出起止日期 */
    public static void beforeQueryRefBdForPos(BeforeQueryRefBdEventArgs args) {
        List<QFilter> filters = new ArrayList<>();
        for (QFilter filter : args.getFilters()) {
            if (!"enable".equalsIgnoreCase(filter.getProperty()) && !"status".equalsIgnoreCase(filter.getProperty())) {
                filters.add(filter);
            }
        }
        args.setFilters(filters.toArray(new QFilter[0]));
        args.getSelectFields().add("startdate");
        args.getSelectFields().add("enddate");
    }

    /** 行中实体的数据 */
    public static JSONObject getEntityObject(ImportBillData billData, String entityKey) {
        JSONObject data = billData.getData();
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
        return ref instanceof JSONObject ? ((JSONObject) ref).get(attr) : null;
    }

    public static void writeRowErrorMsg(ImportBillData billData, ImportLog importLog, String msg) {
        importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(), msg);
    }

    public static void addErrorMsg(ImportBillData billData, ImportLog importLog, String msg) {
        writeRowErrorMsg(billData, importLog, msg);
    }

    /** 已有错误的行号 */
    public static Set<Integer> getErrorRowSet(ImportLog importLog) {
        Set<Integer> rows = new HashSet<>();
        importLog.getRowErrors().values().forEach(m -> rows.addAll(m.keySet()));
        return rows;
    }

    /** 尚无错误的行 */
    public static List<ImportBillData> getNotErrorImportBillData(List<ImportBillData> dataList, ImportLog importLog) {
        Set<Integer> errors = getErrorRowSet(importLog);
        List<ImportBillData> list = new ArrayList<>();
        for (ImportBillData billData : dataList) {
            if (!errors.contains(billData.getStartIndex())) {
                list.add(billData);
            }
        }
        return list;
    }
}
