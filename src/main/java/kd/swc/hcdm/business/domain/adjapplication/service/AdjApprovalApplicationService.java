package kd.swc.hcdm.business.domain.adjapplication.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 定调薪申请的应用服务：保存申请单，更新员工确认数据
 */
public class AdjApprovalApplicationService {

    public void saveAdjBillData(DynamicObject bill) {
        new SWCDataServiceHelper("hcdm_applybill").saveOne(bill);
    }

    /**
     * 申请单各员工的确认数据改用新的确认模板
     */
    public void updateAdjConfirmData(long billId, DynamicObject confirmTpl) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_adjconfirmbill");
        for (DynamicObject confirm : helper.loadDynamicObjectArray(new QFilter[] {new QFilter("applybill", "=", billId)})) {
            confirm.set("confirmtpl", confirmTpl.getPkValue());
            helper.saveOne(confirm);
        }
    }
}
