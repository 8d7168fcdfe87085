/*
 * Reads adjustment-file status and builds org-based base-data filters. Both file reads go through
 * fileStatus, which lets file status D or E take priority over the bill status.
 */
package kd.swc.hcdm.business.domain.salaryadjfile.dao;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * 定调薪档案数据访问
 */
public final class SalaryAdjFileServiceHelper {

    private SalaryAdjFileServiceHelper() {
    }

    /**
     * 档案状态：已失效(D)、已废弃(E)优先，否则为单据状态(A暂存、B已提交、C已审核)
     */
    public static String getAdjFileStatusByFileId(String fileId) {
        // fileId is text, so non-numeric input throws NumberFormatException; a missing file gives
        // "".
        DynamicObject file = new SWCDataServiceHelper("hcdm_adjfileinfo").queryOriginalOne("status,filestatus", Long.parseLong(fileId));
        return file == null ? "" : fileStatus(file);
    }

    /**
     * 按档案id查询档案，档案状态按当前状态给出
     */
    public static DynamicObject queryAdjFileInfoByFileId(long fileId) {
        DynamicObject file = new SWCDataServiceHelper("hcdm_adjfileinfo").queryOne("", fileId);
        if (file != null) {
            // Overwrites filestatus on the returned object only; nothing is saved here.
            file.set("filestatus", fileStatus(file));
        }
        return file;
    }

    private static String fileStatus(DynamicObject file) {
        String fileStatus = file.getString("filestatus");
        // filestatus D with status C gives D, while any other filestatus with status C gives C.
        return "D".equals(fileStatus) || "E".equals(fileStatus) ? fileStatus : file.getString("status");
    }

    /**
     * 有权限组织可用的基础资料过滤条件（任一组织可用即可）
     */
    public static List<QFilter> getBaseOrgFilters(HasPermOrgResult permOrgs, String entityName) {
        List<QFilter> filters = new ArrayList<>(1);
        QFilter orgFilter = null;
        for (Long orgId : permOrgs.getHasPermOrgs()) {
            QFilter f = SWCPermissionServiceHelper.getBaseDataFilter(entityName, orgId);
            // Per-org filters are joined with OR, so a record usable by any one permitted org
            // passes.
            orgFilter = orgFilter == null ? f : orgFilter.or(f);
        }
        // With no permitted org, an id filter over an empty list is used in place of the org
        // filter, so the list always has one entry.
        filters.add(orgFilter == null ? new QFilter("id", "in", new ArrayList<>()) : orgFilter);
        return filters;
    }
}
