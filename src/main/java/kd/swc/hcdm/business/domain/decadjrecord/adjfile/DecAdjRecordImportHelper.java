/*
 * Reads and reshapes the rows of a salary decision and adjustment record import, where each row's
 * payload is a JSON object stored under the "hcdm_decadjrecord" key. Base-data cells in that
 * payload are objects carrying a "$imptattr" marker together with the code or name that was typed.
 * getBaseDataImptVal turns such a cell into lookup text. getImportDynamicObject uses that text to
 * pick a preloaded record from a map keyed by field, then by text. getUnionIdByBillData joins
 * employee, item and start date into a per-row key cached by start index, and the batch methods
 * walk all rows through that key against a caller-supplied match map. The two header methods add
 * "field.number" columns to export files and import templates.
 */
package kd.swc.hcdm.business.domain.decadjrecord.adjfile;

import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hcdm.business.domain.applybill.helper.ApplyBillValidateHelper;
import kd.sdk.swc.hcdm.common.dto.decadj.intransit.DecAdjInTransitCheckParam;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.dto.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.entity.ValueMapItem;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.entity.DynamicObject;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONArray;
import java.util.Map;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.HashSet;
import java.util.HashMap;
import java.util.Date;
import java.util.ArrayList;
import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.hr.expt.common.plugin.BeforeCreateHeaderColumnEventArgs;

/**
 * 定调薪记录导入导出帮助类
 */
public final class DecAdjRecordImportHelper {
    private DecAdjRecordImportHelper() {
    }

    /**
     * 为指定的基础资料列加上编码索引列（字段.number），导出的文件可据此重新导入
     */
    public static void addExportHeaderIndex(BeforeCreateHeaderColumnEventArgs args, Set<String> fieldNumberSet) {
        // The header list is edited in place, so any inserted column appears directly in the
        // generated file.
        List<String> headers = args.getHeaders();
        for (String field : fieldNumberSet) {
            // indexOf returns -1 when the field is not a column, and the check below then skips
            // it.
            int at = headers.indexOf(field);
            String index = field + ".number";
            // Only base-data properties of the entity get an index column, and an existing
            // "field.number" column is never added a second time; for example, headers [employee,
            // startdate] with field "employee" become [employee, employee.number, startdate].
            if (at >= 0 && !headers.contains(index)
                && EntityMetadataCache.getDataEntityType(args.getEntityId()).getProperty(field) instanceof BasedataProp) {
                headers.add(at + 1, index);
            }
        }
    }

    /**
     * 为指定的基础资料列加上编码索引列（字段.number），导入模板可按编码匹配
     */
    public static void addImportHeaderIndex(kd.hr.impt.common.plugin.BeforeCreateHeaderColumnEventArgs args, Set<String> fieldNumberSet) {
        // Same insertion as the export variant, applied to the headers of the import template.
        List<String> headers = args.getHeaders();
        for (String field : fieldNumberSet) {
            int at = headers.indexOf(field);
            String index = field + ".number";
            if (at >= 0 && !headers.contains(index)
                && EntityMetadataCache.getDataEntityType(args.getEntityId()).getProperty(field) instanceof BasedataProp) {
                headers.add(at + 1, index);
            }
        }
    }

    /**
     * Key of the row's field object inside every ImportBillData payload; record() reads it for all
     * methods below.
     */
    private static final String ENTITY = "hcdm_decadjrecord";

    private static JSONObject record(ImportBillData billData) {
        return billData.getData().getJSONObject(ENTITY);
    }

    /** 基础资料列的导入属性（如 number、number_name）；多选列取第一个 */
    public static String getImportAttr(ImportBillData billData, String field, boolean isMulBaseData) {
        Object ref = record(billData).get(field);
        // For a multi-select cell only the first element's attribute counts; an empty array stays
        // an array, so the next line returns null.
        if (isMulBaseData && ref instanceof JSONArray && !((JSONArray) ref).isEmpty()) {
            ref = ((JSONArray) ref).get(0);
        }
        // A plain value, a missing field or an empty multi-select all yield null.
        return ref instanceof JSONObject ? ((JSONObject) ref).getString("$imptattr") : null;
    }

    /** 基础资料列按导入属性填写的值（编码+名称时取编码）；多选列以逗号连接 */
    public static String getBaseDataImptVal(ImportBillData billData, String field, boolean isMulBaseData) {
        Object ref = record(billData).get(field);
        // A single object becomes a one-element list and null becomes an empty list, so one loop
        // handles every shape.
        List<Object> refs = ref instanceof JSONArray ? (JSONArray) ref : ref == null ? new ArrayList<>() : List.of(ref);
        List<String> values = new ArrayList<>();
        for (Object r : refs) {
            if (r instanceof JSONObject) {
                String attr = ((JSONObject) r).getString("$imptattr");
                // When the attribute is "number_name" or absent, the code reads the "number"
                // member; otherwise the attribute names the member to read, so attr "name" reads
                // "name".
                String value = ((JSONObject) r).getString("number_name".equals(attr) || attr == null ? "number" : attr);
                if (value != null) {
                    values.add(value);
                }
            }
        }
        // Two selected items numbered A01 and A02 give "A01,A02"; when no value is found the
        // result is null, not an empty string.
        return values.isEmpty() ? null : String.join(",", values);
    }

    /** 行中基础资料列对应的已加载基础资料 */
    public static DynamicObject getImportDynamicObject(ImportBillData billData, String field, Map<String, Map<String, List<DynamicObject>>> baseDataMap) {
        // baseDataMap is keyed first by field and then by the typed text, each text holding the
        // records found for it.
        Map<String, List<DynamicObject>> values = baseDataMap.get(field);
        String value = getBaseDataImptVal(billData, field, false);
        List<DynamicObject> list = values == null || value == null ? null : values.get(value);
        // When several records share the same text, the first in the list is taken.
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    /** 行的联合键：员工id&项目id&生效日期，按行缓存 */
    public static String getUnionIdByBillData(ImportBillData billData, Map<Integer, String> indexAndUnionIdMap,
        Map<String, Map<String, List<DynamicObject>>> baseDataMap) {
        // computeIfAbsent caches the key per start index, but a null result is not stored, so a
        // row with a missing part is recomputed on every call.
        return indexAndUnionIdMap.computeIfAbsent(billData.getStartIndex(), k -> {
            DynamicObject employee = getImportDynamicObject(billData, "employee", baseDataMap);
            DynamicObject item = getImportDynamicObject(billData, "standarditem", baseDataMap);
            Date startDate = record(billData).getDate("startdate");
            // A missing employee, item or start date gives a null key; the date is formatted as
            // yyyy-MM-dd, so keys match by day whatever the time part.
            return employee == null || item == null || startDate == null ? null
                : ApplyBillValidateHelper.combineStrings(employee.getString("id"), item.getString("id"), SWCDateTimeUtils.format(startDate, "yyyy-MM-dd"));
        });
    }

    public static BigDecimal getImportBigDecimalVal(ImportBillData billData, String field) {
        String value = record(billData).getString(field);
        // Blank or missing text gives null, and surrounding spaces are trimmed, so " 1200.50 "
        // gives 1200.50; non-numeric text makes the BigDecimal constructor throw
        // NumberFormatException.
        return value == null || value.trim().isEmpty() ? null : new BigDecimal(value.trim());
    }

    /** 模板中填写的列 */
    public static Set<String> getExcelPropKeySet(ImportBillData billData) {
        Set<String> keys = new LinkedHashSet<>();
        // Keys starting with "$" are import markers rather than columns, so they are left out.
        record(billData).keySet().stream().filter(k -> !k.startsWith("$")).forEach(keys::add);
        return keys;
    }

    /**
     * Collects all property names in the collection's iteration order; repeated names collapse
     * into one entry.
     */
    public static Set<String> getEntityFieldKeyList(DataEntityPropertyCollection properties) {
        Set<String> keys = new LinkedHashSet<>();
        for (IDataEntityProperty property : properties) {
            keys.add(property.getName());
        }
        return keys;
    }

    /** 下拉值不在选项中时记下字段名 */
    public static void comboIsExist(String value, String fieldName, List<ValueMapItem> comboItems, List<String> valueExistFieldSet) {
        // An empty value or a missing option list records nothing.
        if (value == null || value.isEmpty() || comboItems == null) {
            return;
        }
        for (ValueMapItem item : comboItems) {
            // A value passes if it equals an option's stored value or its localized display name;
            // because && binds tighter than ||, the name is compared only when it is not null.
            if (value.equals(item.getValue()) || item.getName() != null && value.equals(item.getName().getLocaleValue())) {
                return;
            }
        }
        valueExistFieldSet.add(fieldName);
    }

    /** 行中实体各字段的填写值连成的键（基础资料取导入值） */
    public static String buildColumnVal(ImportBillData billData, DataEntityPropertyCollection properties) {
        // Each property adds "key=value;" in collection order, for example
        // "employee=E001;startdate=…;". A missing field prints "null", so two rows give equal
        // strings only when every field matches.
        StringBuilder sb = new StringBuilder();
        for (IDataEntityProperty property : properties) {
            String key = property.getName();
            Object value = record(billData).get(key);
            // Base-data cells are reduced to their typed text, so other JSON members do not affect
            // the result.
            if (value instanceof JSONObject || value instanceof JSONArray) {
                value = getBaseDataImptVal(billData, key, value instanceof JSONArray);
            }
            sb.append(key).append('=').append(value).append(';');
        }
        return sb.toString();
    }

    /** 行中薪酬调整原因的归属类型（定薪/调薪） */
    public static String getAttributionType(ImportBillData billData, Map<String, Map<String, List<DynamicObject>>> baseDataMap) {
        // The reason is looked up like any other base-data cell, through the preloaded map.
        DynamicObject reason = getImportDynamicObject(billData, "salaryadjustrsn", baseDataMap);
        return reason == null ? null : reason.getString("attributiontype");
    }

    /** 各行匹配到的定调薪档案 id */
    public static List<Long> getAdjFileIds(List<ImportBillData> dataList, ImportLog importLog, Map<String, List<DynamicObject>> adjFileMap) {
        // The list is kept free of repeats with contains, and ids stay in the order they were
        // first seen.
        List<Long> ids = new ArrayList<>();
        for (ImportBillData billData : dataList) {
            // The lookup key is the typed text of the adjfile cell; a null map yields no ids at
            // all.
            List<DynamicObject> files = adjFileMap == null ? null : adjFileMap.get(getBaseDataImptVal(billData, "adjfile", false));
            // Only the first matched file of each row is used.
            if (files != null && !files.isEmpty() && !ids.contains(files.get(0).getLong("id"))) {
                ids.add(files.get(0).getLong("id"));
            }
        }
        return ids;
    }

    /** 各行匹配结果（档案版本）中的员工 id */
    public static Set<Long> getAdjFileVersionEmployeeIdSet(List<ImportBillData> dataList, ImportLog importLog, Map<Integer, String> indexAndUnionIdMap,
        Map<String, Map<String, List<DynamicObject>>> baseDataMap, Map<String, Map<String, Object>> matchAdjFileMap) {
        Set<Long> ids = new HashSet<>();
        for (ImportBillData billData : dataList) {
            Map<String, Object> result = matchAdjFileMap.get(getUnionIdByBillData(billData, indexAndUnionIdMap, baseDataMap));
            // Rows whose match has an employee value read as 0 are left out.
            if (result != null && DynamicObject.toLong(result.get("employee")) != 0L) {
                ids.add(DynamicObject.toLong(result.get("employee")));
            }
        }
        return ids;
    }

    /** 在途检查参数，按行的联合键 */
    public static Map<String, DecAdjInTransitCheckParam> getInTransitCheckParam(List<ImportBillData> dataList, ImportLog importLog,
        Map<Integer, String> indexAndUnionIdMap, Map<String, Map<String, List<DynamicObject>>> baseDataMap, Map<String, Map<String, Object>> matchAdjFileMap) {
        // A LinkedHashMap keeps first-seen order; a later row with the same union key replaces the
        // earlier param but keeps its position.
        Map<String, DecAdjInTransitCheckParam> params = new LinkedHashMap<>();
        for (ImportBillData billData : dataList) {
            String unionId = getUnionIdByBillData(billData, indexAndUnionIdMap, baseDataMap);
            // Rows without a key, or whose key has no match or an empty match, are skipped.
            Map<String, Object> result = unionId == null ? null : matchAdjFileMap.get(unionId);
            if (result == null || result.isEmpty()) {
                continue;
            }
            DecAdjInTransitCheckParam param = new DecAdjInTransitCheckParam();
            // Only the employee id is set on the parameter here.
            param.setEmployeeId(DynamicObject.toLong(result.get("employee")));
            params.put(unionId, param);
        }
        return params;
    }

    /**
     * 薪酬体系版本中适用于该范围的项目：按体系 id，键 "结构id#项目id"，值为结构名称（salStructurentName）与标准表名称（salaryStandardName）
     */
    public static Map<Long, Map<String, Object>> getStdScmEntryInfo(Set<Long> stdScmIds, String appScope) {
        Map<Long, Map<String, Object>> result = new HashMap<>(stdScmIds.size());
        // Loads every scheme whose id is in stdScmIds, one query for the whole set.
        for (DynamicObject scm : new SWCDataServiceHelper("hcdm_stdscm").loadDynamicObjectArray(new QFilter("id", "in", stdScmIds).toArray())) {
            Map<String, Object> entries = new HashMap<>();
            for (DynamicObject row : scm.getDynamicObjectCollection("entryentity")) {
                String scope = row.getString("appscope");
                // A row is kept when no scope is asked for, when the row has no scope, or when the
                // row's scope text contains appScope as a substring; scope "1,2" with appScope "2"
                // passes.
                if (appScope != null && scope != null && !scope.contains(appScope)) {
                    continue;
                }
                Map<String, Object> info = new HashMap<>(2);
                info.put("salStructurentName", row.getString("salstructurent.name"));
                info.put("salaryStandardName", row.getString("salarystandard.name"));
                // Structure 10 and item 20 give the key "10#20"; a later row with the same pair
                // overwrites the earlier one.
                entries.put(row.getLong("salstructurent.id") + "#" + row.getLong("standarditem.id"), info);
            }
            // A scheme with no kept rows still gets an empty map.
            result.put(scm.getLong("id"), entries);
        }
        return result;
    }
}
