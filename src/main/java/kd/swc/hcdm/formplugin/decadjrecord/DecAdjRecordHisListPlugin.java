/*
 * Controls the history list of pay adjustment records. Before binding it may hide the add and
 * delete buttons, and after a successful delete it refreshes the parent side list. Buttons are
 * hidden only when the app parameter enable_nopermbtnhide is true for the current org. Each button
 * is then hidden when the user lacks its own permission item on hcdm_decadjrecord.
 */
package kd.swc.hcdm.formplugin.decadjrecord;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * <p>下发单历史表</p>
 */
public final class DecAdjRecordHisListPlugin  extends SWCDataBaseList {
    private static final Log log = LogFactory.getLog(DecAdjRecordHisListPlugin.class);
    private static final String BTN_ADDNEW = "addnew";
    private static final String BTN_DELETE = "delete";

    public DecAdjRecordHisListPlugin() {
    }

    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        // A missing parameter reads as false, so by default both buttons stay visible whatever the
        // user's permissions.
        if (this.isNoPermBtnHide()) {
            if (!this.isHasPerm("hcdm_decadjrecord", "47156aff000000ac")) {
                this.getView().setVisible(false, new String[]{"addnew"});
            }
            if (!this.isHasPerm("hcdm_decadjrecord", "4715e1f1000000ac")) {
                this.getView().setVisible(false, new String[]{"delete"});
            }
        }
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        OperationResult result = args.getOperationResult();
        // Without an operation result there is nothing to react to. The refresh only follows a
        // successful delete.
        if(null == result){
            return;
        }
        if(result.isSuccess()){
            if ("delete".equals(opKey)) {
                IFormView parentView = this.getView().getParentView();
                // Only a parent of form hcdm_filemultilistside is refreshed. sendFormAction is
                // then called with the parent, so its refresh is sent from this view's request.
                if (parentView != null && "hcdm_filemultilistside".equals(parentView.getFormShowParameter().getFormId())) {
                    parentView.invokeOperation("donothing_refresh");
                    this.getView().sendFormAction(parentView);
                }
            }
        }
    }

    private boolean isNoPermBtnHide() {
        String appId = "83bfebc8000037ac";
        AppParam apm = new AppParam();
        apm.setAppId(appId);
        apm.setOrgId(RequestContext.get().getOrgId());
        // The value is read from the cached app parameters, and a non-null value is cast to
        // Boolean.
        Object isNoPermBtnHideObj = SystemParamServiceHelper.loadAppParameterFromCache(apm, "enable_nopermbtnhide");
        log.info("DecAdjRecordHisListPlugin.isNoPermBtnHide isNoPermBtnHideObj is: {}", isNoPermBtnHideObj);
        if (isNoPermBtnHideObj == null) {
            return false;
        } else {
            return (Boolean)isNoPermBtnHideObj;
        }
    }

    private boolean isHasPerm(String entityName, String permissionId) {
        return SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), this.getCheckRightAppId("0VO5EV13=I9W"), entityName, permissionId);
    }
}
