package kd.swc.hcdm.business.application.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * 定调薪公共业务方法
 */
public final class CommonHcdmBizHelper {
    /** 定调薪权限项 */
    private static final String PERM_ITEM_DECADJ = "47150e89000000ac";
    /** 定调薪项目的业务类型：定调薪 */
    private static final String ITEM_BIZ_TYPE_DECADJ = "1";

    private CommonHcdmBizHelper() {
    }

    /**
     * 基础资料通用过滤：已审核、已启用，且由有权限的薪酬管理组织创建（或不限组织）
     */
    public static QFilter getCommonBaseDataFilterByPayRollCdm(String entityNumber, String curEntityNumber, String appId) {
        QFilter filter = new QFilter("status", "=", "C").and(new QFilter("enable", "=", "1"));
        Set<Long> orgIds = SWCPermissionServiceHelper.getPayrollCdmSetByPermItem(appId, curEntityNumber, PERM_ITEM_DECADJ);
        if (orgIds != null) {
            filter.and(new QFilter("createorg", "in", orgIds).or(new QFilter("createorg", "is null", null)));
        }
        return filter;
    }

    public static QFilter getCommonBaseDataFilter(String entityNumber, String curEntityNumber, String appId) {
        return getCommonBaseDataFilterByPayRollCdm(entityNumber, curEntityNumber, appId);
    }

    /** 定调薪业务类型的定调薪项目 */
    public static QFilter getSalaryItemBizFilter() {
        return getSalaryItemBizFilter(ITEM_BIZ_TYPE_DECADJ);
    }

    /** 业务类型（多选，逗号分隔）含给定类型的定调薪项目 */
    public static QFilter getSalaryItemBizFilter(String bizType) {
        return new QFilter("biztype", "like", "%" + bizType + "%");
    }

    /** 行政组织所属的人事业务单元（行政组织的 hrbu） */
    public static DynamicObject getHrbuFromOrg(long adminOrgId) {
        DynamicObject adminOrg = new SWCDataServiceHelper("haos_adminorghr").queryOne("id,hrbu", new QFilter("id", "=", adminOrgId).toArray());
        return adminOrg == null ? null : adminOrg.getDynamicObject("hrbu");
    }

    /** 基础资料字段的 id，空时为 0 */
    public static Long tryGetIdFromDynamicObject(DynamicObject dy, String field) {
        return dy == null ? 0L : dy.getLong(field + ".id");
    }

    /** 多选基础资料字段的 id 列表 */
    public static List<Long> tryGetIdsFromDynamicObject(DynamicObject dy, String field) {
        List<Long> ids = new ArrayList<>(4);
        DynamicObjectCollection rows = dy == null ? null : dy.getDynamicObjectCollection(field);
        if (rows != null) {
            rows.forEach(row -> ids.add(row.getLong("fbasedataid.id")));
        }
        return ids;
    }

    /** 薪等过滤：标准表中该项目有标准数据的薪等 */
    public static QFilter getSalaryGradeFilter(String matchType, long stdTableId, long standardItemId, String gradeRankRange,
        long orgId, long stdScmVId, long countryId) {
        return new QFilter("id", "in", stdDataIds(stdTableId, standardItemId, 0L, "salarygrade"));
    }

    /** 薪档过滤：标准表中该项目、该薪等有标准数据的薪档 */
    public static QFilter getSalaryRankFilter(String matchType, long stdTableId, long standardItemId, String gradeRankRange,
        long gradeId, long orgId, long stdScmVId, long countryId) {
        return new QFilter("id", "in", stdDataIds(stdTableId, standardItemId, gradeId, "salaryrank"));
    }

    private static Set<Long> stdDataIds(long stdTableId, long itemId, long gradeId, String field) {
        Set<Long> ids = new LinkedHashSet<>();
        DynamicObject std = new SWCDataServiceHelper("hcdm_salarystandard").queryOne("id,salarystddata_a", new QFilter("id", "=", stdTableId).toArray());
        if (std != null) {
            for (DynamicObject row : std.getDynamicObjectCollection("salarystddata_a")) {
                if (row.getLong("standarditem.id") == itemId && (gradeId == 0L || row.getLong("salarygrade.id") == gradeId)) {
                    ids.add(row.getLong(field + ".id"));
                }
            }
        }
        return ids;
    }
}
