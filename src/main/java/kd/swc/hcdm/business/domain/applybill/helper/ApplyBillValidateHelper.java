/*
 * Static helpers for validating and importing salary adjustment apply bills. They load pay systems
 * with their structure items, current-version adjustment files and employees through
 * SWCDataServiceHelper queries, and they read base-data cells from imported rows. On the import
 * path, loadBaseDataWithPermission calls getBaseDataImptAttrStr and getImportAttr on each row's
 * applybillent JSON to collect the import attribute and the distinct values for each field. It
 * then loads the matching records with one query per field. No state is kept between calls: each
 * method builds its result from its arguments and the queries it runs.
 */
package kd.swc.hcdm.business.domain.applybill.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 定调薪申请单校验的公共方法
 */
public final class ApplyBillValidateHelper {
    /**
     * Private constructor prevents instances, since every member is static.
     */
    private ApplyBillValidateHelper() {
    }

    /**
     * 薪酬体系包含的薪酬结构和项目，按体系 id 给出 "结构id#项目id"；ext 为 Map 时填入体系 id -> 名称
     */
    public static Map<Long, Set<String>> queryScmItemMap(Set<Long> stdScmIds, String appScope, Object ext) {
        Map<Long, Set<String>> out = new HashMap<>(16);
        // Null or empty ids return the empty map without running a query.
        if (stdScmIds == null || stdScmIds.isEmpty()) {
            return out;
        }
        for (DynamicObject scm : new SWCDataServiceHelper("hcdm_stdscm").loadDynamicObjectArray(
            new QFilter[] {new QFilter("id", "in", stdScmIds)})) {
            // The set is created before the structures are scanned, so a loaded pay system with no
            // structures or items still appears with an empty set.
            Set<String> items = out.computeIfAbsent(scm.getLong("id"), k -> new HashSet<>());
            // ext is filled only when it is a Map, and any other value, including null, is
            // ignored. The cast is unchecked, so the caller's map must take Long keys and String
            // values.
            if (ext instanceof Map) {
                ((Map<Long, String>) ext).put(scm.getLong("id"), scm.getString("name"));
            }
            for (DynamicObject s : scm.getDynamicObjectCollection("salaystructure")) {
                DynamicObject structure = s.getDynamicObject("fbasedataid");
                // Structure rows whose base-data reference is empty are skipped.
                if (structure == null) {
                    continue;
                }
                for (DynamicObject e : structure.getDynamicObjectCollection("entryentity")) {
                    // Example: structure 10 with item 200 gives "10#200". Repeated pairs collapse
                    // because the result is a set.
                    items.add(structure.getLong("id") + "#" + e.getLong("standarditem.id"));
                }
            }
        }
        return out;
    }

    /** 以 "&" 连接的联合键 */
    public static String combineStrings(String... parts) {
        // Example: combineStrings("a", "b", "c") returns "a&b&c". A null part is joined as the
        // text null.
        return String.join("&", parts);
    }

    /** 员工（工号）的当前版本、未废弃的定调薪档案，带工号、姓名、员工 id */
    public static kd.bos.dataentity.entity.DynamicObjectCollection getAdjFileInfoByEmpnumbers(Set<String> empNumbers) {
        // Returns query rows holding only the listed fields, and the three filters must all hold.
        return new SWCDataServiceHelper("hcdm_adjfileinfo").queryOriginalCollection(
            "id,boid,number,filestatus,employee.id,employee.empnumber,employee.name",
            new QFilter[] {new QFilter("employee.empnumber", "in", empNumbers), new QFilter("iscurrentversion", "=", Boolean.TRUE),
                new QFilter("filestatus", "!=", "E")});
    }

    /** 按某个字段（如工号）的取值查询员工 */
    public static kd.bos.dataentity.entity.DynamicObjectCollection getEmployeeByEmpnumber(String field, Set<String> values) {
        // field names the employee property to match, so the same query serves lookups by any
        // single property.
        return new SWCDataServiceHelper("hrpi_employee").queryOriginalCollection("id,empnumber,name",
            new QFilter[] {new QFilter(field, "in", values)});
    }

    /** 员工的当前版本定调薪档案（可再按档案状态限定） */
    public static DynamicObject[] getAdjFileList(Set<Long> employeeIds, Set<String> fileStatus) {
        // The current-version condition always applies. When fileStatus is null, files of any
        // status are returned.
        QFilter filter = new QFilter("employee", "in", employeeIds).and("iscurrentversion", "=", Boolean.TRUE);
        if (fileStatus != null) {
            filter.and("filestatus", "in", fileStatus);
        }
        return new SWCDataServiceHelper("hcdm_adjfileinfo").queryOriginalArray(
            "id,boid,number,filestatus,iscurrentversion,org.id,employee.id,employee.empnumber,employee.name,empposorgrel.id", new QFilter[] {filter});
    }

    /** 导入行中基础资料列的导入属性（如 number、empnumber）；多选基础资料取第一个值的 */
    public static String getImportAttr(kd.hrmp.hies.multientry.common.dto.EntryImptBillData billData, String field, boolean isMulBaseData) {
        // The cell is either one JSON object or, for multi-select base data, an array of them.
        Object cell = billData.getData().getJSONObject("applybillent").get(field);
        // For an array only the first element is read. An empty array stays an array and so yields
        // null below.
        if (cell instanceof com.alibaba.fastjson.JSONArray && !((com.alibaba.fastjson.JSONArray) cell).isEmpty()) {
            cell = ((com.alibaba.fastjson.JSONArray) cell).get(0);
        }
        // $imptattr names the property the user filled in, such as number. A cell that is not an
        // object gives null.
        return cell instanceof com.alibaba.fastjson.JSONObject ? ((com.alibaba.fastjson.JSONObject) cell).getString("$imptattr") : null;
    }

    /** 导入行中基础资料列按导入属性填写的值；多选基础资料以逗号连接 */
    public static String getBaseDataImptAttrStr(kd.hrmp.hies.multientry.common.dto.EntryImptBillData billData, String field, boolean isMulBaseData) {
        Object cell = billData.getData().getJSONObject("applybillent").get(field);
        // Normalises the cell to a list: an array is used as is, null becomes empty and any other
        // value becomes a single element.
        java.util.List<Object> cells = cell instanceof com.alibaba.fastjson.JSONArray ? (com.alibaba.fastjson.JSONArray) cell
            : cell == null ? java.util.Collections.emptyList() : java.util.Collections.singletonList(cell);
        java.util.StringJoiner joiner = new java.util.StringJoiner(",");
        for (Object c : cells) {
            if (c instanceof com.alibaba.fastjson.JSONObject) {
                com.alibaba.fastjson.JSONObject ref = (com.alibaba.fastjson.JSONObject) c;
                // Two-step lookup: $imptattr names the property, then that property's value is
                // read. For example, {"$imptattr":"number","number":"A01"} yields A01.
                String value = ref.getString(ref.getString("$imptattr"));
                if (value != null) {
                    joiner.add(value);
                }
            }
        }
        // Objects without a value are skipped. With no values the result is the empty string,
        // which loadBaseDataWithPermission tests with isEmpty.
        return joiner.toString();
    }

    /**
     * 导入行的基础资料列按导入属性值查出数据：字段 -> (值 -> 数据，没有匹配时为空列表)；只查用户有权限的（有数据规则时）
     */
    public static void loadBaseDataWithPermission(java.util.List<kd.hrmp.hies.multientry.common.dto.EntryImptBillData> dataList,
        Map<String, Map<String, java.util.List<DynamicObject>>> baseDataMap, kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection props) {
        // values gathers the distinct imported values of each field across all rows. attrs keeps
        // each field's import attribute, and the last row read wins.
        Map<String, Set<String>> values = new HashMap<>(16);
        Map<String, String> attrs = new HashMap<>(16);
        for (kd.hrmp.hies.multientry.common.dto.EntryImptBillData billData : dataList) {
            for (String field : billData.getData().getJSONObject("applybillent").keySet()) {
                Object prop = props.get(field);
                boolean mul = prop instanceof kd.bos.entity.property.MulBasedataProp;
                String value = getBaseDataImptAttrStr(billData, field, mul);
                // Only base-data and multi-select base-data columns with at least one value are
                // collected. Other columns are ignored.
                if ((prop instanceof kd.bos.entity.property.BasedataProp || mul) && !value.isEmpty()) {
                    attrs.put(field, getImportAttr(billData, field, mul));
                    values.computeIfAbsent(field, k -> new HashSet<>()).addAll(java.util.Arrays.asList(value.split(",")));
                }
            }
        }
        // Runs one query per field, not per row, against the base entity of the field's property.
        values.forEach((field, vals) -> {
            kd.bos.dataentity.metadata.dynamicobject.DynamicProperty prop = (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) props.get(field);
            String entity = prop.getBaseEntityId();
            String attr = attrs.get(field);
            java.util.List<QFilter> filters = new java.util.ArrayList<>(java.util.List.of(new QFilter(attr, "in", vals)));
            // When a data rule exists for this field, it is added as a filter. Records outside it
            // are then not loaded, so their values keep empty lists.
            QFilter rule = kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper.getDataRuleForBdProp("0VO5EV13=I9W", "hcdm_applybill", field);
            if (rule != null) {
                filters.add(rule);
            }
            // every imported value has its entry, empty when nothing matched
            Map<String, java.util.List<DynamicObject>> byValue = new HashMap<>(16);
            vals.forEach(v -> byValue.put(v, new java.util.ArrayList<>()));
            for (DynamicObject o : new SWCDataServiceHelper(entity).loadDynamicObjectArray(filters.toArray(new QFilter[0]))) {
                // Records are grouped by their value of the import attribute. Several records can
                // share one value, which is why each value maps to a list.
                byValue.computeIfAbsent(o.getString(attr), k -> new java.util.ArrayList<>()).add(o);
            }
            // Replaces any earlier entry for the same field in the caller's map.
            baseDataMap.put(field, byValue);
        });
    }

    /** 按 id 查基础资料的 id 和名称 */
    public static kd.bos.dataentity.entity.DynamicObjectCollection getBaseDataInfo(SWCDataServiceHelper helper, Set<Long> ids) {
        // Queries whichever entity the given helper was built for, and reads only id and name.
        return helper.queryOriginalCollection("id,name", new QFilter[] {new QFilter("id", "in", ids)});
    }
}
