/*
 * Handles the manual push operation of the apply-bill sync record list: on donothing_sync it
 * checks whether any sync record is still waiting and, if so, triggers the detail sync task and
 * tells the user to watch the push status.
 */
package kd.swc.hcdm.formplugin.appbillsyncrecord;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hcdm.business.domain.applybill.helper.ApplyBillCommonHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * 申请单下推实例承载列表插件
 * */

public final class ApplyBillSyncRecordList extends SWCDataBaseList {
    private static final Log LOG = LogFactory.getLog(ApplyBillSyncRecordList.class);
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        LOG.info("ApplyBillSyncRecordList.afterDoOperation start");
        String operateKey = args.getOperateKey();
        if("donothing_sync".equals(operateKey)){
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_appbillsyncrecord");
            // Records whose syncstatus is 1 or 2 count as pending; one match is enough, so
            // queryOne serves only as an existence check.
            QFilter filter = new QFilter("syncstatus","in",new String[] {"1","2"});
            DynamicObject dynamicObject = helper.queryOne(new QFilter[] {filter});
            if(dynamicObject==null){
                String msg = ResManager.loadKDString("没有需要下推的数据。", "ApplyBillSyncRecordList_1", "swc-hcdm-formplugin", new Object[0]);
                this.getView().showTipNotification(msg);
                return;
            }
            // Called with a null argument; the success message below reports only that the trigger
            // ran, not whether each push succeeded.
            ApplyBillCommonHelper.tryTrigDetailSyncTask(null);
            String msg = ResManager.loadKDString("手动下推操作完成，请关注下推状态是否成功。", "ApplyBillSyncRecordList_0", "swc-hcdm-formplugin", new Object[0]);
            this.getView().showSuccessNotification(msg);
        }
        LOG.info("ApplyBillSyncRecordList.afterDoOperation end");
    }
}
