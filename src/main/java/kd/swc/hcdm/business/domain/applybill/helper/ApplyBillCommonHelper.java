package kd.swc.hcdm.business.domain.applybill.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 定调薪申请单公共方法
 */
public final class ApplyBillCommonHelper {

    private static final Log LOG = LogFactory.getLog(ApplyBillCommonHelper.class);

    /** 下推状态：待下推、下推失败、下推成功 */
    public static final String SYNC_WAITING = "1";
    public static final String SYNC_FAILED = "2";
    public static final String SYNC_SUCCESS = "3";

    private ApplyBillCommonHelper() {
    }

    /**
     * 下推待下推或下推失败的申请单明细（billId 为空时处理全部）：每条明细生成一条定调薪记录，并记下下推结果
     */
    public static void tryTrigDetailSyncTask(Long billId) {
        SWCDataServiceHelper recordHelper = new SWCDataServiceHelper("hcdm_appbillsyncrecord");
        QFilter filter = new QFilter("syncstatus", "in", new String[] {SYNC_WAITING, SYNC_FAILED});
        if (billId != null) {
            filter.and(new QFilter("applybill", "=", billId));
        }
        for (DynamicObject syncRecord : recordHelper.loadDynamicObjectArray(new QFilter[] {filter})) {
            try {
                syncDetail(syncRecord.getDynamicObject("applybill"));
                syncRecord.set("syncstatus", SYNC_SUCCESS);
            } catch (RuntimeException e) {
                LOG.error("ApplyBillCommonHelper.tryTrigDetailSyncTask error: {}", e.getMessage());
                syncRecord.set("syncstatus", SYNC_FAILED);
            }
            recordHelper.saveOne(syncRecord);
        }
    }

    private static void syncDetail(DynamicObject applyBill) {
        SWCDataServiceHelper decAdjHelper = new SWCDataServiceHelper("hcdm_decadjrecord");
        for (DynamicObject entry : applyBill.getDynamicObjectCollection("applybillent")) {
            DynamicObject record = decAdjHelper.generateEmptyDynamicObject();
            for (String field : new String[] {"adjfile", "employee", "standarditem", "currency", "salarygrade",
                "salaryrank", "amount"}) {
                record.set(field, entry.get(field));
            }
            record.set("bsed", entry.get("startdate"));
            record.set("applybill", applyBill.getPkValue());
            decAdjHelper.saveOne(record);
        }
    }
}
