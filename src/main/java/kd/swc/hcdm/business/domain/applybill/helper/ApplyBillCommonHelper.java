/*
 * Shared logic for salary adjustment apply bills: pushing bill details into adjustment records,
 * totals for the bill form, amount calculation and bill-type defaults. tryTrigDetailSyncTask reads
 * sync records in the waiting or failed state, calls syncDetail for each record's bill and saves
 * the new status on that record, so failed bills are picked up again on a later run. The total
 * methods read the applybillent entry of the form model.
 */
package kd.swc.hcdm.business.domain.applybill.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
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

    public ApplyBillCommonHelper() {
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
        // Each sync record is handled on its own: a failing bill is logged and marked failed while
        // the loop moves on, and the status is saved either way.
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
        java.util.List<DynamicObject> records = new java.util.ArrayList<>();
        for (DynamicObject entry : applyBill.getDynamicObjectCollection("applybillent")) {
            // One record per detail row; a bill with no rows saves an empty array.
            DynamicObject record = decAdjHelper.generateEmptyDynamicObject();
            for (String field : new String[] {"adjfile", "employee", "standarditem", "currency", "salarygrade",
                "salaryrank", "amount"}) {
                record.set(field, entry.get(field));
            }
            // The record's effective date comes from the row's startdate, and applybill links it
            // back to the bill's primary key.
            record.set("bsed", entry.get("startdate"));
            record.set("applybill", applyBill.getPkValue());
            records.add(record);
        }
        // 一张单据的记录一并保存：任一条失败则都不保存，重试时不会重复生成
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
    }

    /**
     * 单据的人数：明细中不同的定调薪档案数
     */
    public int calTotalPerson(IDataModel model) {
        java.util.Set<Long> files = new java.util.HashSet<>();
        for (DynamicObject row : model.getEntryEntity("applybillent")) {
            // Rows without a file read as 0 and are not counted; e.g. rows for files 7, 7 and 9
            // give 2.
            if (row.getLong("adjfile.id") != 0L) {
                files.add(row.getLong("adjfile.id"));
            }
        }
        return files.size();
    }

    /**
     * 明细中某金额字段的合计，没有金额时为 null
     */
    public String calTotalAmount(IDataModel model, String field) {
        java.math.BigDecimal total = null;
        for (DynamicObject row : model.getEntryEntity("applybillent")) {
            java.math.BigDecimal v = row.getBigDecimal(field);
            if (v != null) {
                // Empty amounts are skipped rather than read as zero, so a bill whose rows all
                // lack the field gets null, not 0.
                total = total == null ? v : total.add(v);
            }
        }
        // stripTrailingZeros alone can switch to exponent form, e.g. 400.00 plus 600.00 gives
        // 1000.00, stripped to 1E+3; toPlainString turns it back into 1000.
        return total == null ? null : total.stripTrailingZeros().toPlainString();
    }

    /**
     * 由上一次金额和本次金额算出调整金额和调整幅度
     */
    public static void calAmountFields(java.util.Map<String, java.util.Map<String, Object>> data) {
        // Delegates with a fresh empty map as the second argument on each call.
        kd.swc.hcdm.business.domain.decadj.common.PersonAdjHelper.calActualRangeAndAmount(data, new java.util.HashMap<>());
    }

    /**
     * 单据类型字段控制中给了默认值的明细字段及其默认值
     */
    public static java.util.Map<String, String> getBillTypeDefaultVal(String billTypeNumber,
        kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection entryProps, java.util.Set<String> fieldKeys) {
        java.util.Map<String, String> out = new java.util.HashMap<>(16);
        // Only an audited bill type (status C) is read; each result row is one field-control
        // entry.
        QFilter filter = new QFilter("number", "=", billTypeNumber).and("status", "=", "C");
        for (DynamicObject row : new SWCDataServiceHelper("bos_billtype").queryOriginalCollection(
            "fieldcontrolentry.fieldkey,fieldcontrolentry.defaultvalue", new QFilter[] {filter})) {
            String key = row.getString("fieldcontrolentry.fieldkey");
            String value = row.getString("fieldcontrolentry.defaultvalue");
            // A default is kept only for keys requested in fieldKeys that also exist on the entry
            // and have a non-empty value; putIfAbsent keeps the first value when a key appears
            // twice.
            if (key != null && fieldKeys.contains(key) && entryProps.containsKey(key) && value != null && !value.isEmpty()) {
                out.putIfAbsent(key, value);
            }
        }
        return out;
    }
}
