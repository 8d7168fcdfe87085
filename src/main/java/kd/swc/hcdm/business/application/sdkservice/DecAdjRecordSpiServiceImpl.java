/*
 * Implements the decision and adjustment record SPI on hcdm_decadjrecord: it saves new records,
 * ends current ones, and reads the latest record per item. The four public terminate methods
 * differ only in which input key and field pick the records, and whether the item narrows them
 * further. All four go through one private terminate routine. Every method reads its batch from
 * the param map's data key and saves records one at a time.
 */
package kd.swc.hcdm.business.application.sdkservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hcdm.business.internal.spi.IDecAdjRecordSpiService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class DecAdjRecordSpiServiceImpl implements IDecAdjRecordSpiService {

    /** 该任职分配上开始于结束日期之前、结束于其后的未删除记录，结束日期改为该日期 */
    @Override
    public Map<String, Object> terminateByAssignment(Map<String, Object> param) {
        return terminate(param, "assignmentId", "assignment", false);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> data(Map<String, Object> param) {
        // A missing data key yields null, and iterating it throws NullPointerException.
        return (List<Map<String, Object>>) param.get("data");
    }

    /** 按引用（及项目）找出在结束日期仍有效的未删除记录，结束日期改为该日期 */
    private static Map<String, Object> terminate(Map<String, Object> param, String idKey, String field, boolean byItem) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_decadjrecord");
        int count = 0;
        for (Map<String, Object> data : data(param)) {
            Date endDate = TypeUtils.castToDate(data.get("endDate"));
            // Selects non-deleted records that are active on endDate: they start on or before it
            // and end strictly after it. For example, with endDate on the 15th, a record running
            // from the 1st to the 30th is cut to end on the 15th. A record already ending on the
            // 15th is left alone, so repeating the call changes nothing.
            List<QFilter> filters = new ArrayList<>(Arrays.asList(new QFilter(field, "=", TypeUtils.castToLong(data.get(idKey))),
                new QFilter("isdeleted", "=", "0"), new QFilter("startdate", "<=", endDate), new QFilter("enddate", ">", endDate)));
            if (byItem) {
                // The item-level variants also require standarditem to equal the entry's itemId.
                filters.add(new QFilter("standarditem", "=", TypeUtils.castToLong(data.get("itemId"))));
            }
            for (DynamicObject record : helper.loadDynamicObjectArray(filters.toArray(new QFilter[0]))) {
                // Each record is saved individually and counted, and count totals across all
                // entries in data.
                record.set("enddate", endDate);
                helper.saveOne(record);
                count++;
            }
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put("success", true);
        result.put("count", count);
        return result;
    }

    @Override
    public Map<String, Object> saveDecAdjRecords(Map<String, Object> param) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_decadjrecord");
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> data : data(param)) {
            DynamicObject record = helper.generateEmptyDynamicObject();
            // Defaults are not-deleted and a far-future end date; input keys may overwrite both.
            record.set("isdeleted", false);
            record.set("enddate", TypeUtils.castToDate("2999-12-31"));
            // Only keys listed in DATES are converted to Date. Other values, including references,
            // are set unchanged.
            data.forEach((key, value) -> record.set(key, DATES.contains(key) ? TypeUtils.castToDate(value) : value));
            // saveOne assigns the primary key, which is read back on the next line.
            helper.saveOne(record);
            ids.add(record.getPkValue());
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put("success", true);
        result.put("ids", ids);
        return result;
    }

    /**
     * Being static, this list is initialised when the class loads, before any method uses it, even
     * though it is declared after them.
     */
    private static final List<String> DATES = Arrays.asList("startdate", "enddate", "bsed");

    @Override
    public Map<String, Object> terminateByFile(Map<String, Object> param) {
        return terminate(param, "adjFileId", "adjfile", false);
    }

    @Override
    public List<Map<String, Object>> getLastDecAdjRecords(Map<String, Object> param) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_decadjrecord");
        List<Map<String, Object>> results = new ArrayList<>();
        for (Map<String, Object> data : data(param)) {
            // A missing date means now.
            Date date = data.get("date") == null ? new Date() : TypeUtils.castToDate(data.get("date"));
            // There is no end-date bound, so a record that ended before the date still counts. The
            // latest one to start is returned even if it has ended.
            List<QFilter> filters = new ArrayList<>(Arrays.asList(new QFilter("adjfile", "=", TypeUtils.castToLong(data.get("adjFileId"))),
                new QFilter("isdeleted", "=", "0"), new QFilter("startdate", "<=", date)));
            // Without an itemId, every item on the file is covered, with one record per item.
            if (data.get("itemId") != null) {
                filters.add(new QFilter("standarditem", "=", TypeUtils.castToLong(data.get("itemId"))));
            }
            // Keyed by item id, keeping the order in which items were first seen.
            Map<Long, DynamicObject> last = new LinkedHashMap<>();
            for (DynamicObject record : helper.loadDynamicObjectArray(filters.toArray(new QFilter[0]))) {
                DynamicObject seen = last.get(record.getLong("standarditem.id"));
                // Keeps the record with the latest startdate for each item. When start dates are
                // equal, the first one loaded wins.
                if (seen == null || record.getDate("startdate").after(seen.getDate("startdate"))) {
                    last.put(record.getLong("standarditem.id"), record);
                }
            }
            for (DynamicObject record : last.values()) {
                // Each output row carries these six keys.
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("id", record.getPkValue());
                row.put("adjFileId", record.getLong("adjfile.id"));
                row.put("itemId", record.getLong("standarditem.id"));
                row.put("amount", record.getBigDecimal("amount"));
                row.put("startdate", record.getDate("startdate"));
                row.put("enddate", record.getDate("enddate"));
                results.add(row);
            }
        }
        return results;
    }

    @Override
    public Map<String, Object> terminateByFileItem(Map<String, Object> param) {
        return terminate(param, "adjFileId", "adjfile", true);
    }

    @Override
    public Map<String, Object> terminateByAssignmentItem(Map<String, Object> param) {
        return terminate(param, "assignmentId", "assignment", true);
    }
}
