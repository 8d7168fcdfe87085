/*
 * Runs after the operation's transaction and branches on the operation key for each collaboration
 * activity. It creates one application bill for the activity's first candidate, deletes the bills
 * linked to the activity, or marks the activity's base record finished. A failure does not throw.
 * fail marks the whole operation result unsuccessful, drops that activity from the success ids and
 * adds a message, and the loop continues with the next activity.
 */
package kd.swc.hcdm.opplugin.activity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.swc.hcdm.business.domain.canddecapprbill.CandidateSetSalApplyHelper;
import kd.swc.hcdm.business.domain.canddecapprbill.refresh.CandSetSalApplyRefreshService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 候选人定薪协作操作：创建、删除候选人定薪申请单，结束协作（结束后不可再创建申请单）
 */
public class CandSetSalActOp extends AbstractOperationServicePlugIn {

    /** 协作活动状态：未完成、已结束 */
    private static final String ACT_UNFINISHED = "0";
    /**
     * Stored in the activity base when the activity is stopped. After that, createappl rejects the
     * activity, because it accepts only ACT_UNFINISHED.
     */
    private static final String ACT_FINISHED = "1";

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        SWCDataServiceHelper actHelper = new SWCDataServiceHelper("hcdm_candsetsalact");
        SWCDataServiceHelper billHelper = new SWCDataServiceHelper(CandidateSetSalApplyHelper.BILL);
        for (DynamicObject act : e.getDataEntities()) {
            switch (e.getOperationKey()) {
                case "createappl":
                    // Only the first entry row's candidate is used. An activity with no rows gives
                    // candidate 0, which still goes through the status and existence checks.
                    long candidateId = act.getDynamicObjectCollection("entryentity").isEmpty() ? 0L
                        : act.getDynamicObjectCollection("entryentity").get(0).getLong("candidate.id");
                    if (!ACT_UNFINISHED.equals(act.getString("activitybase.activitystatus"))) {
                        fail(act, "定薪协作已结束，无法创建申请单。");
                    } else if (CandidateSetSalApplyHelper.checkExistedCandSetSalaryAppl(candidateId)) {
                        fail(act, "候选人定薪申请单已存在，无法再次创建。");
                    } else {
                        // The new bill starts in status A and is linked to the activity, the
                        // candidate and the onboarding info looked up by that candidate.
                        DynamicObject bill = billHelper.generateEmptyDynamicObject();
                        bill.set("billstatus", "A");
                        bill.set("candsetsalact", act);
                        bill.set("candidate", candidateId);
                        DynamicObject onBrd = new SWCDataServiceHelper("hom_onbrdinfo").queryOne(new QFilter("candidate", "=", candidateId).toArray());
                        bill.set("onbrdinfo", onBrd);
                        // Person fields are refreshed from the onboarding data before the first
                        // save, so the bill is stored with the refreshed values.
                        CandSetSalApplyRefreshService.validateAndRefreshPersonByApply(bill);
                        // The bill number is the string form of the primary key read after this
                        // first save. The second save then persists that number.
                        billHelper.saveOne(bill);
                        bill.set("billno", String.valueOf(bill.getPkValue()));
                        billHelper.saveOne(bill);
                        // The activity keeps the bill's number and id, so the link can be read
                        // from the activity and cleared again by deleteappl.
                        act.set("candsetsalapplnum", bill.getString("billno"));
                        act.set("candsetsalapplid", bill.getPkValue());
                        actHelper.saveOne(act);
                    }
                    break;
                case "deleteappl":
                    // Every bill that points at this activity is deleted through the platform's
                    // delete operation with the current options, not removed directly.
                    OperationResult delResult = OperationServiceHelper.executeOperate("delete", CandidateSetSalApplyHelper.BILL,
                        billHelper.loadDynamicObjectArray(new QFilter("candsetsalact", "=", act.getPkValue()).toArray()), getOption());
                    if (!delResult.isSuccess()) {
                        fail(act, "候选人定薪申请单删除失败，无法清除关联。");
                        // If the delete fails, the activity keeps its bill number and id, and this
                        // break skips the clearing below.
                        break;
                    }
                    // An empty number and id 0 are the values that stand for no linked bill.
                    act.set("candsetsalapplnum", "");
                    act.set("candsetsalapplid", 0L);
                    actHelper.saveOne(act);
                    break;
                case "stopcandsetsalact":
                    SWCDataServiceHelper baseHelper = new SWCDataServiceHelper("hcdm_activitybase");
                    // Loads the base record by the activity's activitybase id and saves it as
                    // ACT_FINISHED, so later createappl calls on this activity fail.
                    DynamicObject base = baseHelper.loadSingle(act.getLong("activitybase.id"));
                    base.set("activitystatus", ACT_FINISHED);
                    baseHelper.saveOne(base);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Marks the whole operation unsuccessful, not only this row. It removes this activity's key
     * from the success ids and adds msg as an error entry supplied by a lambda.
     */
    private void fail(DynamicObject act, String msg) {
        OperationResult result = getOperationResult();
        result.setSuccess(false);
        result.getSuccessPkIds().remove(act.getPkValue());
        result.getAllErrorOrValidateInfo().add(() -> msg);
    }
}
