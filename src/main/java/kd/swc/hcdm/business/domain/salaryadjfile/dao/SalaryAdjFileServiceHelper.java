package kd.swc.hcdm.business.domain.salaryadjfile.dao;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * 定调薪档案数据访问
 */
public final class SalaryAdjFileServiceHelper {

    private SalaryAdjFileServiceHelper() {
    }

    /**
     * 有权限组织可用的基础资料过滤条件（任一组织可用即可）
     */
    public static List<QFilter> getBaseOrgFilters(HasPermOrgResult permOrgs, String entityName) {
        List<QFilter> filters = new ArrayList<>(1);
        QFilter orgFilter = null;
        for (Long orgId : permOrgs.getHasPermOrgs()) {
            QFilter f = SWCPermissionServiceHelper.getBaseDataFilter(entityName, orgId);
            orgFilter = orgFilter == null ? f : orgFilter.or(f);
        }
        filters.add(orgFilter == null ? new QFilter("id", "in", new ArrayList<>()) : orgFilter);
        return filters;
    }
}
