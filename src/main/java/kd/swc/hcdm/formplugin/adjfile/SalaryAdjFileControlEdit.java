/*
 * Edit page plugin that tags every operation as started from the page and cancels the after-audit
 * save and modify operations when the file counts as abandoned. The check reads the file id
 * through the shared base and the file status through SalaryAdjFileServiceHelper.
 */
package kd.swc.hcdm.formplugin.adjfile;

import java.util.EventObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.swc.hcdm.business.domain.salaryadjfile.dao.SalaryAdjFileServiceHelper;

/**
 * 薪酬调整档案编辑页面(非工作流模式)
 */
public final class SalaryAdjFileControlEdit extends SalaryAdjFileCommonEdit {

    @Override
    public void beforeBindData(EventObject eventObject) {
        setButtonVisible();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String operationKey = formOperate.getOperateKey();
        OperateOption option = formOperate.getOption();
        // The import plugin sets this same variable to operationSourceImport, so its value records
        // where the operation was started.
        option.setVariableValue("operationSource", "operationSourcePage");

        // 版本被废弃状态下，不能进行审核后保存或修改
        switch (operationKey) {
            case "saveafteraudit":
            case "modifyafteraudit":
                if (isFileStatusAbandoned()) {
                    //版本已废弃，取消执行
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    private boolean isFileStatusAbandoned() {
        String fileId = getFileId();
        // With no file id the method reports the file as abandoned, so the operation is cancelled.
        if (fileId == null) {
            return true;
        }
        String adjFileStatus = SalaryAdjFileServiceHelper.getAdjFileStatusByFileId(fileId);
        if (adjFileStatus.equals("E")) {
            // Status E counts only when a parent view exists. The parent is asked to run
            // donothing_refresh, sendFormAction passes that parent action along with this
            // response, and true is returned. Without a parent view the method falls through to
            // false.
            IFormView parentView = getView().getParentView();
            if (null != parentView) {
                parentView.invokeOperation("donothing_refresh");
                getView().sendFormAction(parentView);
                return true;
            }
        }
        return false;
    }
}
