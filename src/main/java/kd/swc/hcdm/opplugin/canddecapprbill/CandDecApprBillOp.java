/*
 * After the transaction, refreshonbrd refreshes each bill's person fields from the onboarding data
 * and saves only the bills whose refresh succeeds. submiteffect runs the audit operation on all
 * bills with the current options. A failure on either path marks the whole operation unsuccessful
 * and reports messages through the current operation result.
 */
package kd.swc.hcdm.opplugin.canddecapprbill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.swc.hcdm.business.domain.canddecapprbill.refresh.CandSetSalApplyRefreshHelper;
import kd.swc.hcdm.business.domain.canddecapprbill.refresh.CandSetSalApplyRefreshService;
import kd.swc.hcdm.business.domain.canddecapprbill.refresh.entity.RefreshResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 候选人定薪申请单操作：按入职信息刷新人员字段；提交并生效（提交后审核）
 */
public class CandDecApprBillOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        switch (e.getOperationKey()) {
            case "refreshonbrd":
                SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_canddecapprbill");
                for (DynamicObject apply : e.getDataEntities()) {
                    RefreshResult result = CandSetSalApplyRefreshService.validateAndRefreshPersonByApply(apply);
                    // A failed refresh leaves that bill unsaved, removes it from the success ids
                    // and adds the message derived from the refresh result. The other bills are
                    // still processed.
                    if (result.isSuccess()) {
                        helper.saveOne(apply);
                    } else {
                        getOperationResult().setSuccess(false);
                        getOperationResult().getSuccessPkIds().remove(apply.getPkValue());
                        getOperationResult().getAllErrorOrValidateInfo().add(() -> CandSetSalApplyRefreshHelper.getMsgFromRefreshResult(result));
                    }
                }
                break;
            case "submiteffect":
                // Audit runs once for all bills. On failure, only the bills that audit also
                // reports as successful stay in this operation's success ids, and all of audit's
                // messages are copied over.
                OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "hcdm_canddecapprbill", e.getDataEntities(), getOption());
                if (!auditResult.isSuccess()) {
                    getOperationResult().setSuccess(false);
                    getOperationResult().getSuccessPkIds().retainAll(auditResult.getSuccessPkIds());
                    getOperationResult().getAllErrorOrValidateInfo().addAll(auditResult.getAllErrorOrValidateInfo());
                }
                break;
            default:
                break;
        }
    }
}
