/*
 * Preloads base data for an import with one query per base-data column. For each entry in colIdMap
 * (column index to field key) whose model property refers to a base entity, it gathers the
 * distinct cell texts of all rows. It then queries that entity by the column's query field, adding
 * the column's permission filters when there are any. The result maps field key to text to the
 * records found, the shape the import helpers look up by typed value.
 */
package kd.swc.hcdm.business.domain.imports;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.imports.perm.IPermissionHandler;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 导入时读取基础资料：每个基础资料列中出现的值（以 ; 分隔），按列的查询字段（默认名称）查出，按值分组
 */
public final class ImportHelper {

    private ImportHelper() {
    }

    public static Map<String, Map<String, List<DynamicObject>>> loadBaseData(Map<Integer, String> colIdMap, List<Map<Integer, String>> dataRow,
        IDataModel model, Map<String, IPermissionHandler> handlers, Map<String, String> queryFields) {
        Map<String, Map<String, List<DynamicObject>>> result = new HashMap<>();
        for (Map.Entry<Integer, String> col : colIdMap.entrySet()) {
            DynamicProperty prop = model.getProperty(col.getValue());
            // Columns that are not base data are skipped and get no entry in the result.
            if (prop == null || prop.getBaseEntityId() == null) {
                continue;
            }
            Set<String> texts = new LinkedHashSet<>();
            for (Map<Integer, String> row : dataRow) {
                String cell = row.get(col.getKey());
                if (cell != null) {
                    // The cell "A;B ; C" yields A, B and C, and the set collapses repeats across
                    // rows.
                    for (String v : cell.split(";")) {
                        texts.add(v.trim());
                    }
                }
            }
            // queryFields picks the property that the text is matched against for a field, with
            // the record name as the default.
            String field = queryFields.getOrDefault(col.getValue(), "name");
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter(field, "in", texts));
            // A handler's filters narrow which records may be matched for that column.
            IPermissionHandler handler = handlers.get(col.getValue());
            if (handler != null) {
                filters.addAll(java.util.Arrays.asList(handler.getQFilters()));
            }
            Map<String, List<DynamicObject>> byText = new HashMap<>();
            for (DynamicObject o : new SWCDataServiceHelper(prop.getBaseEntityId()).loadDynamicObjectArray(filters.toArray(new QFilter[0]))) {
                // Records are grouped by their query-field value, so several records sharing one
                // name all land in that name's list; texts with no match get no entry.
                byText.computeIfAbsent(o.getString(field), k -> new ArrayList<>()).add(o);
            }
            // A column whose texts match nothing still gets an empty map.
            result.put(col.getValue(), byText);
        }
        return result;
    }
}
