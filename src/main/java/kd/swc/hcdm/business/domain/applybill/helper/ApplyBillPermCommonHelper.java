/*
 * Works out which rows of one apply bill the current user may see, from the admin orgs allowed for
 * a permission item. An empty result means no restriction, and it is also what comes back when
 * there is no org set, no bill id or no loaded bill.
 */
package kd.swc.hcdm.business.domain.applybill.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * 定调薪申请单数据权限
 */
public final class ApplyBillPermCommonHelper {
    private ApplyBillPermCommonHelper() {
    }

    /**
     * 用户有权限的明细 id：明细的行政组织在有权限的组织内；不限组织时返回空列表（全部有权限）
     */
    public static List<Long> getBillEntryPermDataId(Long billId, String appId, String permItemId) {
        List<Long> ids = new ArrayList<>();
        Set<Long> orgIds = SWCPermissionServiceHelper.getAdminOrgSetByPermItem(appId, "hcdm_applybill", permItemId, "adminorg");
        if (orgIds == null || billId == null || billId == 0L) {
            return ids;
        }
        DynamicObject bill = new SWCDataServiceHelper("hcdm_applybill").queryOne(new QFilter[] {new QFilter("id", "=", billId)});
        if (bill == null) {
            return ids;
        }
        for (DynamicObject row : bill.getDynamicObjectCollection("applybillent")) {
            // Rows without an admin org read as 0 and are left out unless the org set holds 0.
            if (orgIds.contains(row.getLong("adminorg.id"))) {
                ids.add(row.getLong("id"));
            }
        }
        // An empty list would read as no restriction, so a lone id 0 is returned when no row is
        // permitted.
        if (ids.isEmpty()) {
            ids.add(0L);
        }
        return ids;
    }
}
