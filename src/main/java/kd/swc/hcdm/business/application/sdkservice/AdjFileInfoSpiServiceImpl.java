/*
 * Implements the adjustment-file SPI on hcdm_adjfileinfo. Each batch method reads its entries from
 * the param map's data key and returns a map with success plus either ids or a count. saveAdjFile
 * makes each new file the root of its own version chain by setting boid to its own primary key.
 * unableAdjFile either ends the current version or adds a lapsed version after a future end date.
 * matchAdjFileVersion walks the chain by boid to find the version whose date span covers the asked
 * date. All four methods share the one helper instance.
 */
package kd.swc.hcdm.business.application.sdkservice;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hcdm.business.internal.spi.IAdjFileInfoSpiService;
import kd.swc.hcdm.common.enums.AdjFileStatusEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 定调薪档案服务：档案（hcdm_adjfileinfo，版本以 boid 相连）的保存、失效、废弃与按日期匹配版本
 */
public class AdjFileInfoSpiServiceImpl implements IAdjFileInfoSpiService {
    private final SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_adjfileinfo");

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> data(Map<String, Object> param) {
        // A missing data key yields null, and the for-each loops in the callers then throw
        // NullPointerException.
        return (List<Map<String, Object>>) param.get("data");
    }

    private static Map<String, Object> result(String key, Object value) {
        Map<String, Object> result = new HashMap<>(2);
        // success is set to true on every return path; any failure surfaces as an exception, never
        // as false.
        result.put("success", true);
        result.put(key, value);
        return result;
    }

    @Override
    public Map<String, Object> saveAdjFile(Map<String, Object> param) {
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> data : data(param)) {
            DynamicObject file = helper.generateEmptyDynamicObject();
            // New files start in TEMP for both status fields and as the current version, with a
            // far-future bsled. Incoming data may override any of these.
            file.set("status", AdjFileStatusEnum.TEMP.getCode());
            file.set("filestatus", AdjFileStatusEnum.TEMP.getCode());
            file.set("iscurrentversion", true);
            file.set("bsled", TypeUtils.castToDate("2999-12-31"));
            // Keys that begin with bs or end in date, such as bsed or startdate, are converted to
            // Date through TypeUtils. Other values are set as given, so an input key can overwrite
            // the defaults above.
            data.forEach((key, value) -> file.set(key, key.startsWith("bs") || key.endsWith("date") ? TypeUtils.castToDate(value) : value));
            // The first save assigns the primary key. boid is then set to that key and saved
            // again, which makes the new file the root of its own version chain.
            helper.saveOne(file);
            file.set("boid", file.getPkValue());
            helper.saveOne(file);
            ids.add(file.getPkValue());
        }
        return result("ids", ids);
    }

    @Override
    public Map<String, Object> unableAdjFile(Map<String, Object> param) {
        int count = 0;
        for (Map<String, Object> data : data(param)) {
            DynamicObject file = helper.loadSingle(TypeUtils.castToLong(data.get("adjFileId")));
            // Ids that cannot be loaded are skipped and not counted.
            if (file != null) {
                Date date = TypeUtils.castToDate(data.get("date"));
                if (date != null && date.after(new Date())) {
                    // 失效日期未到：档案至该日仍有效，自次日起的失效版本由版本生效任务在次日生效
                    DynamicObject lapsed = SerializationUtils.clone(file);
                    // Id 0 makes saveOne insert the clone as a new row instead of updating the
                    // original. The clone keeps the original's boid, so it joins the same version
                    // chain.
                    lapsed.set("id", 0L);
                    lapsed.set("iscurrentversion", false);
                    Calendar next = Calendar.getInstance();
                    next.setTime(date);
                    next.add(Calendar.DATE, 1);
                    // For example, an end date on the 10th gives the lapsed version a start on the
                    // 11th.
                    lapsed.set("bsed", next.getTime());
                    lapsed.set("filestatus", AdjFileStatusEnum.INVALID.getCode());
                    helper.saveOne(lapsed);
                } else {
                    // A date that is not in the future, or a null date, invalidates the file
                    // itself at once.
                    file.set("filestatus", AdjFileStatusEnum.INVALID.getCode());
                }
                // In both branches the current version's bsled becomes the given date, which may
                // be null.
                file.set("bsled", date);
                helper.saveOne(file);
                count++;
            }
        }
        return result("count", count);
    }

    @Override
    public Map<String, Object> abandonAdjFile(List<Long> adjFileIds) {
        // All files are loaded in one query. Ids not found are ignored, so the count covers only
        // the files actually loaded.
        DynamicObject[] files = helper.loadDynamicObjectArray(new QFilter[] {new QFilter("id", "in", adjFileIds)});
        for (DynamicObject file : files) {
            file.set("filestatus", AdjFileStatusEnum.DISCARD.getCode());
            helper.saveOne(file);
        }
        return result("count", files.length);
    }

    @Override
    public List<Map<String, Object>> matchAdjFileVersion(Map<String, Object> param) {
        List<Map<String, Object>> results = new ArrayList<>();
        for (Map<String, Object> data : data(param)) {
            // A missing date becomes null, and the comparisons below then throw.
            Date date = TypeUtils.castToDate(data.get("date"));
            // The input entry is copied, so the response echoes all its keys plus adjFileVid,
            // which stays null when no version covers the date.
            Map<String, Object> row = new LinkedHashMap<>(data);
            row.put("adjFileVid", null);
            for (DynamicObject version : helper.loadDynamicObjectArray(new QFilter[] {new QFilter("boid", "=", TypeUtils.castToLong(data.get("adjFileId")))})) {
                Date end = version.getDate("bsled");
                // A version matches when bsed <= date and bsled is either null or >= date; both
                // bounds are inclusive. If several versions match, the last one loaded wins.
                if (version.getDate("bsed") != null && !version.getDate("bsed").after(date) && (end == null || !end.before(date))) {
                    row.put("adjFileVid", version.getPkValue());
                }
            }
            results.add(row);
        }
        return results;
    }
}
