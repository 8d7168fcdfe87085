/*
 * Static helpers for the decision and adjustment module. Several build QFilters that narrow base
 * data by permission, country, audit and enable status, or business type. Others look up the saved
 * salary standard table to list the grades and ranks that have data for an item. checkModifyTime
 * guards form operations against stale page data. matchAdjFileVersionWithBsed keys its input and
 * output by getUniqueCode, so each result lines up with the parameter that produced it. Data loads
 * go through SWCDataServiceHelper and permission filters through SWCPermissionServiceHelper.
 */
package kd.swc.hcdm.business.application.helper;

import kd.bos.permission.api.HasPermOrgResult;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * 定调薪公共业务方法
 */
public final class CommonHcdmBizHelper {

    private CommonHcdmBizHelper() {
    }

    /** Narrows the filter to the base data the organisation may use. */
    public static void addOrgPermFilter(QFilter filter, String entityName, long orgId) {
        // When the permission service returns no filter, the caller's filter is left as it is;
        // otherwise the permission filter is ANDed into the argument in place, so nothing is
        // returned.
        QFilter perm = SWCPermissionServiceHelper.getBaseDataFilter(entityName, orgId);
        if (perm != null) {
            filter.and(perm);
        }
    }

    /** Base data of the country, or base data for every country (area type 1). */
    public static QFilter addCountryFilter(String entityName, long countryId) {
        // The and/or calls chain on the first filter, which gives (country matches AND area type
        // 2) OR area type 1. For example, with countryId 5 a row passes if it is country 5 with
        // area type 2, or if it has area type 1 for any country.
        return new QFilter("country.id", "=", countryId).and(new QFilter("areatype", "=", "2"))
            .or(new QFilter("areatype", "=", "1"));
    }

    /**
     * 是否从工作流审批页面打开
     */
    public static boolean isFromWfPage(FormShowParameter parameter) {
        // Only an appId equal to wftask counts. A null parameter yields false instead of throwing.
        return parameter != null && "wftask".equals(parameter.getAppId());
    }

    /**
     * 单据已被他人修改（库中修改时间晚于页面数据）时拦截操作并提示，返回 true
     */
    public static boolean checkModifyTime(IFormView view, BeforeDoOperationEventArgs args) {
        DynamicObject data = view.getModel().getDataEntity();
        // Entities without a modifytime property, and unsaved records whose id is 0, are never
        // blocked.
        if (!data.containsProperty("modifytime") || data.getLong("id") == 0) {
            return false;
        }
        // Reloads the stored copy by id from the form's own entity, so it can be compared with the
        // in-page copy.
        DynamicObject stored = new SWCDataServiceHelper(view.getEntityId()).loadSingle(data.getLong("id"));
        Date storedTime = stored == null ? null : stored.getDate("modifytime");
        Date pageTime = data.getDate("modifytime");
        // Blocks when the stored time is later than the page time, or when the store has a time
        // and the page has none. If the stored record is gone or has no time, the operation goes
        // ahead. For example, stored 10:05 against page 10:00 is cancelled.
        if (storedTime != null && (pageTime == null || storedTime.after(pageTime))) {
            // Cancelling the event is what stops the operation; the notification only tells the
            // user why.
            args.setCancel(true);
            view.showErrorNotification("数据已被修改，请刷新后再操作。");
            return true;
        }
        return false;
    }

    /**
     * 行政组织所属的人力资源业务单元（薪酬管理组织）
     */
    public static DynamicObject getHrbuFromOrg(Long adminOrgId) {
        DynamicObject adminOrg = new SWCDataServiceHelper("haos_adminorghr").loadSingle(adminOrgId);
        // Returns null when the admin org cannot be loaded; otherwise it returns the hrbu
        // reference, which may itself be null.
        return adminOrg == null ? null : adminOrg.getDynamicObject("hrbu");
    }

    /**
     * 可选薪等：薪酬标准表中该项目有数据的薪等
     */
    public static QFilter getSalaryGradeFilter(String matchType, long stdTableId, long itemId, String gradeRankRange, long orgId,
        long stdScmVId, long countryId) {
        // Grade 0 tells stdData not to filter by grade, so every grade with any row for the item
        // is collected. The set drops the repeats that come from several ranks.
        return new QFilter("id", "in", stdData(stdTableId, itemId, 0).stream().map(r -> r.getLong("datagrade.id")).collect(Collectors.toSet()));
    }

    /**
     * 可选薪档：薪酬标准表中该项目、该薪等有数据的薪档
     */
    public static QFilter getSalaryRankFilter(String matchType, long stdTableId, long itemId, String gradeRankRange, long gradeId,
        long orgId, long stdScmVId, long countryId) {
        // Only rows of the given grade are kept, so the result is the ranks that have a row for
        // this item in this grade. A gradeId of 0 would gather ranks across all grades.
        return new QFilter("id", "in", stdData(stdTableId, itemId, gradeId).stream().map(r -> r.getLong("datarank.id")).collect(Collectors.toSet()));
    }

    /**
     * 薪酬标准表中一个项目（及薪等）的标准数据行
     */
    public static List<DynamicObject> stdData(long stdTableId, long itemId, long gradeId) {
        DynamicObject std = new SWCDataServiceHelper("hcdm_salarystandard").loadSingle(stdTableId);
        if (std == null) {
            // A missing table gives an empty list, so the grade and rank filters become an "in"
            // over an empty set.
            return java.util.Collections.emptyList();
        }
        // Rows match on item id, and gradeId 0 acts as a wildcard. Rows are returned even when
        // their amount is empty.
        return std.getDynamicObjectCollection("salarystddata_a").stream()
            .filter(r -> r.getLong("dataitem.id") == itemId && (gradeId == 0 || r.getLong("datagrade.id") == gradeId))
            .collect(Collectors.toList());
    }

    public static Object getFieldValue(DynamicObject row, String field) {
        return row.get(field);
    }

    /** 定调薪权限项 */
    private static final String PERM_ITEM_DECADJ = "47150e89000000ac";

    /**
     * 基础资料通用过滤：已审核、已启用，且由有权限的薪酬管理组织创建（或不限组织）
     */
    public static QFilter getCommonBaseDataFilterByPayRollCdm(String entityNumber, String curEntityNumber, String appId) {
        QFilter filter = new QFilter("status", "=", "C").and(new QFilter("enable", "=", "1"));
        // A null org set leaves the filter at status and enable only. A non-null set, even an
        // empty one, adds the org restriction.
        java.util.Set<Long> orgIds = kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper.getPayrollCdmSetByPermItem(appId, curEntityNumber, PERM_ITEM_DECADJ);
        if (orgIds != null) {
            // The inner or-chain is built first, so it groups as (createorg in set OR createorg is
            // null) before being ANDed onto the filter. QFilter.and changes the filter in place,
            // which is why the result is not reassigned.
            filter.and(new QFilter("createorg", "in", orgIds).or(new QFilter("createorg", "is null", null)));
        }
        return filter;
    }

    public static QFilter getCommonBaseDataFilter(String entityNumber, String curEntityNumber, String appId) {
        // Delegates to the two-argument overload, which checks permission against entityNumber.
        return getCommonBaseDataFilter(entityNumber, appId);
    }

    /** 业务类型（多选，逗号分隔）含给定类型的定调薪项目 */
    public static QFilter getSalaryItemBizFilter(String bizType) {
        // The like pattern wraps bizType in %, so the code matches anywhere inside the stored
        // comma-separated list.
        return new QFilter("biztype", "like", "%" + bizType + "%");
    }

    /** 基础资料字段的 id，空时为 0 */
    public static Long tryGetIdFromDynamicObject(DynamicObject dy, String field) {
        // Appends .id to read the referenced record's id through the property path. A null row
        // gives 0, never null.
        return dy == null ? 0L : dy.getLong(field + ".id");
    }

    /** 多选基础资料字段的 id 列表 */
    public static List<Long> tryGetIdsFromDynamicObject(DynamicObject dy, String field) {
        List<Long> ids = new java.util.ArrayList<>(4);
        // Each multi-select row holds the chosen record under fbasedataid. A null object or a
        // missing collection gives an empty, mutable list.
        kd.bos.dataentity.entity.DynamicObjectCollection rows = dy == null ? null : dy.getDynamicObjectCollection(field);
        if (rows != null) {
            rows.forEach(row -> ids.add(row.getLong("fbasedataid.id")));
        }
        return ids;
    }

    /**
     * 按当前用户有权的组织过滤基础资料：有全部组织权限时不限制
     */
    public static QFilter getCommonBaseDataFilter(String entityName, String appId) {
        // Uses the same permission item code as PERM_ITEM_DECADJ.
        HasPermOrgResult orgs = SWCPermissionServiceHelper.getPermOrgs(appId, entityName, "47150e89000000ac");
        // With all-org permission the filter is the constant condition 1 = 1, which matches every
        // row. Otherwise the permission service builds the filter from the permitted orgs.
        return orgs.hasAllOrgPerm() ? new QFilter("1", "=", 1)
            : SWCPermissionServiceHelper.getBaseDataFilter(entityName, orgs.getHasPermOrgs(), true);
    }

    /**
     * 业务类型含定调薪（1）的薪酬项目
     */
    public static QFilter getSalaryItemBizFilter() {
        // Same result as getSalaryItemBizFilter("1").
        return new QFilter("biztype", "like", "%1%");
    }

    /**
     * 按档案、定调薪项目和生效日期匹配档案版本，结果按 getUniqueCode 取
     */
    public static Map<String, kd.sdk.swc.hcdm.common.dto.adjfile.AdjfileMatchResult> matchAdjFileVersionWithBsed(
        List<kd.sdk.swc.hcdm.common.dto.adjfile.AdjFileMatchParam> params) {
        // Rows are keyed by getUniqueCode, so params that share file, item and date collapse into
        // one row, and the later param overwrites the earlier one. LinkedHashMap keeps input order
        // for the result.
        Map<String, Map<String, Object>> rows = new java.util.LinkedHashMap<>();
        for (kd.sdk.swc.hcdm.common.dto.adjfile.AdjFileMatchParam p : params) {
            Map<String, Object> row = new java.util.HashMap<>();
            row.put("adjfile", p.getAdjFileId());
            row.put("startdate", p.getBsed());
            rows.put(getUniqueCode(p.getAdjFileId(), p.getStandardItemId(), p.getBsed()), row);
        }
        // The matcher receives each row's adjfile and startdate plus an empty map; its versions
        // are then looked up by the same keys.
        Map<String, DynamicObject> versions = kd.swc.hcdm.business.domain.decadj.common.PersonAdjHelper.matchAdjFileVersion(rows, new java.util.HashMap<>());
        Map<String, kd.sdk.swc.hcdm.common.dto.adjfile.AdjfileMatchResult> result = new java.util.LinkedHashMap<>();
        // Every key gets a result; a key with no matched version wraps null.
        rows.keySet().forEach(key -> result.put(key, new kd.sdk.swc.hcdm.common.dto.adjfile.AdjfileMatchResult(versions.get(key))));
        return result;
    }

    /**
     * 档案、定调薪项目与生效日期的联合键
     */
    public static String getUniqueCode(Long adjFileId, Long itemId, java.util.Date date) {
        // For example, file 100 and item 7 give "100_7_" followed by the date as yyyy-MM-dd text.
        // A null date leaves the key ending in the underscore, and a null id prints as null. A new
        // SimpleDateFormat is created per call because that class is not thread-safe.
        return adjFileId + "_" + itemId + "_" + (date == null ? "" : new java.text.SimpleDateFormat("yyyy-MM-dd").format(date));
    }
}
