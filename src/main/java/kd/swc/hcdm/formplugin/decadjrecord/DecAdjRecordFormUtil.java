/*
 * Shared list guard that cancels an operation when the focused hcdm_decadjrecord record is marked
 * deleted, and shows an error naming that operation.
 */
package kd.swc.hcdm.formplugin.decadjrecord;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * <p>薪酬调整档案
 */
public class DecAdjRecordFormUtil {

    /**
     * The list must have a billlistap control. The focused row id is looked up together with
     * isdeleted=false, so a deleted row and a row that no longer exists both fail the check and
     * cancel the operation.
     */
    public static void disableOpForDeleteData(BeforeDoOperationEventArgs args, SWCDataBaseList list) {
        BillList billList = list.getControl("billlistap");
        Object focusRowPkId = billList.getFocusRowPkId();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_decadjrecord");
        QFilter qFilter = new QFilter("id", "=", focusRowPkId);
        qFilter.and("isdeleted", "=", false);
        FormOperate formOperate = (FormOperate) args.getSource();

        if (!helper.isExists(new QFilter[]{qFilter})) {
            args.setCancel(true);
            list.getView().showErrorNotification(ResManager.loadKDString("已删除的数据不允许{0}操作。", "DecAdjRecordListPlugin_0", "swc-hcdm-formplugin", formOperate.getOperateName()));
        }
    }
}
