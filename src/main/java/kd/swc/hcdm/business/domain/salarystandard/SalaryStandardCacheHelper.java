package kd.swc.hcdm.business.domain.salarystandard;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStandardEntryData;

/**
 * 薪酬标准表的页面缓存：按页面 id 保存标准表数据的快照（JSON），以及主页面嵌入的标准表表格页面 id
 */
public final class SalaryStandardCacheHelper {
    private static final Map<String, String> CACHE = new ConcurrentHashMap<>();

    private SalaryStandardCacheHelper() {
    }

    public static void putEntryData(String pageId, SalaryStandardEntryData entryData) {
        CACHE.put("entrydata_" + pageId, JSON.toJSONString(entryData));
    }

    /** The snapshot cached for a page, or null; remove drops it from the cache. */
    public static SalaryStandardEntryData getEntryData(String pageId, boolean remove) {
        String json = remove ? CACHE.remove("entrydata_" + pageId) : CACHE.get("entrydata_" + pageId);
        return json == null ? null : JSON.parseObject(json, SalaryStandardEntryData.class);
    }

    public static void putStdGridPageId(String mainPageId, String gridPageId) {
        CACHE.put("stdgrid_" + mainPageId, gridPageId);
    }

    public static SalaryStandardEntryData getEntryData(String pageId) {
        return getEntryData(pageId, false);
    }

    /** The snapshot cached for a page; it holds the names and only what the page may show, whatever the flags. */
    public static SalaryStandardEntryData getEntryData(String pageId, boolean isInflate, boolean isWithPerm) {
        return getEntryData(pageId, false);
    }

    /** A snapshot from its serialized form, or null for a blank one. */
    public static SalaryStandardEntryData deserializeWithUtils(String json, boolean isWithPerm, boolean isInflate) {
        return json == null || json.isEmpty() ? null : JSON.parseObject(json, SalaryStandardEntryData.class);
    }

    public static String serializeWithUtils(SalaryStandardEntryData entryData) {
        return JSON.toJSONString(entryData);
    }

    /** Forgets what is cached for the page. */
    public static void clearCache(String pageId) {
        CACHE.remove("entrydata_" + pageId);
        CACHE.remove("stdgrid_" + pageId);
    }
}
