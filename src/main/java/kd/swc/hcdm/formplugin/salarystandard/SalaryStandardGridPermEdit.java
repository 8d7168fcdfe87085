/*
 * Guards the import, export and page-export operations of the grid form by running the same
 * operation key on the nearest enclosing view whose entity is "hcdm_salarystandard". A failed
 * result cancels the local operation and shows the joined error messages.
 */
package kd.swc.hcdm.formplugin.salarystandard;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsbp.common.util.SWCBaseUtils;

/**
 * <p>标准表操作权限校验</p>
 */
public final class SalaryStandardGridPermEdit extends AbstractFormPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        String operateKey = op.getOperateKey();
        switch (operateKey) {
            case "donothing_import":
                checkPerm(args, "donothing_import");
                break;
            case "export_curpagedata":
                checkPerm(args, "export_curpagedata");
                break;
            case "donothing_export":
                checkPerm(args, "donothing_export");
                break;
            default:
                break;
        }
    }

    private void checkPerm(BeforeDoOperationEventArgs args, String operate) {
        IFormView view = this.getView();
        IFormView parentView = view.getParentView();
        // Walks up the view chain until a standard view is found or the chain ends. With no
        // standard ancestor, no check runs and the operation proceeds.
        while(parentView != null && !isStdView(parentView)) {
            parentView = parentView.getParentView();
        }
        if (isStdView(parentView)) {
            OperationResult result = parentView.invokeOperation(operate);
            // A null result goes to showErrorMsg, which returns without cancelling, so only a
            // non-null failed result blocks the operation.
            if (result == null || !result.isSuccess()) {
                showErrorMsg(args, result);
            }
        }
    }

    private void showErrorMsg(BeforeDoOperationEventArgs args, OperationResult result) {
        if (result == null) {
            return;
        }
        List<String> errorMsgList = result.getAllErrorOrValidateInfo().stream()
                .map(IOperateInfo::getMessage)
                .collect(Collectors.toList());
        this.getView().showErrorNotification(SWCBaseUtils.join(errorMsgList, ","));
        args.setCancel(true);
    }

    private boolean isStdView(IFormView parentView) {
        if (parentView == null) {
            return false;
        }
        return "hcdm_salarystandard".equals(parentView.getEntityId());
    }

}
