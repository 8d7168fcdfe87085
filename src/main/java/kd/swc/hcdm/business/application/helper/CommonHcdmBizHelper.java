package kd.swc.hcdm.business.application.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * 定调薪通用业务帮助类：基础资料权限过滤、薪酬项目业务类型过滤
 */
public final class CommonHcdmBizHelper {
    /** 查看权限项 */
    private static final String PERM_ITEM_VIEW = "47150e89000000ac";
    /** 薪酬项目业务类型：定调薪 */
    private static final String BIZTYPE_SALARY = "1";

    private CommonHcdmBizHelper() {
    }

    /**
     * 按当前用户有权的组织过滤基础资料：有全部组织权限时不限制
     */
    public static QFilter getCommonBaseDataFilter(String entityName, String appId) {
        HasPermOrgResult orgs = SWCPermissionServiceHelper.getPermOrgs(appId, entityName, PERM_ITEM_VIEW);
        return orgs.hasAllOrgPerm() ? new QFilter("1", "=", 1)
            : SWCPermissionServiceHelper.getBaseDataFilter(entityName, orgs.getHasPermOrgs(), true);
    }

    /**
     * 业务类型含定调薪的薪酬项目
     */
    public static QFilter getSalaryItemBizFilter() {
        return new QFilter("biztype", "like", "%" + BIZTYPE_SALARY + "%");
    }
}
