/*
 * List-page version of the refreshonbrd confirm flow for candidate salary-setting applies. The
 * first click is cancelled, and a modal confirm form opens with the number of selected rows.
 * Before that form is shown, the selected apply IDs are serialized to Base64 and stored under
 * "ids" in the form's own page cache, keyed by its page ID. A true return from the form, or Yes on
 * a message box with callback ID conform_refresh, re-invokes refreshonbrd with afterconfirm "1".
 * Success then reloads the list.
 */
package kd.swc.hcdm.formplugin.canddecapprbill;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

import org.apache.commons.lang3.StringUtils;

/**
 * 基于候选人定薪申请刷新定薪调薪申请信息Op的列表插件
 *
 */
public final class CandSetSalApplyRefreshListPlugin extends SWCDataBaseList {

    /**
     * Callback ID checked in confirmCallBack. A message box closed with Yes under this ID runs the
     * refresh the same way as a true return from the confirm form.
     */
    private static final String CONFORM_REFRESH = "conform_refresh";
    private static final String PARA_AFTERCONFIRM = "afterconfirm";
    //刷新确认弹窗的回调事件ID
    private static final String CLOSECALLBACK_REFRESH = "closecallback_refresh";


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        OperateOption option = formOperate.getOption();
        String afterConfirm = option.getVariableValue(PARA_AFTERCONFIRM, "0");
        // A missing afterconfirm counts as "0", so only calls made through invokeRefreshOnbrd get
        // past this check.
        if (StringUtils.equals(operateKey, "refreshonbrd")
                && StringUtils.equals(afterConfirm, "0")) {
            args.setCancel(true);
            showConfirmForRefresh();
        }
    }

    /**
     * 展示刷新确认弹窗
     */
    private void showConfirmForRefresh() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // With no selected row no dialog opens, and the operation stays cancelled by
        // beforeDoOperation, so the click has no effect.
        if(CollectionUtils.isEmpty(selectedRows)){
            return;
        }
        String confirmMsg = ResManager.loadKDString("共选中%s条记录，更新后将会使用最新的入职信息刷新对应的定薪信息，确定更新？", "CandSetSalApplyRefreshListPlugin_0", "swc-hcdm-formplugin", new Object[0]);
        // 要刷新的定薪申请单ID列表
        List<Long> ids = selectedRows.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
        IFormView view = this.getView();
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("hcdm_comfirmandexport");
        parameter.setCustomParam("centerContent", String.format(Locale.ROOT, confirmMsg, selectedRows.size()));
        // Unlike the single-form version, the list version passes isNeedExport as "1" to the
        // confirm form.
        parameter.setCustomParam("isNeedExport", "1");
        parameter.setCloseCallBack(new CloseCallBack(this, CLOSECALLBACK_REFRESH));
        // ID列表放入确认界面的页面缓存
        String pageId = parameter.getPageId();
        PageCache pageCache = new PageCache(pageId);
        pageCache.put("ids", SerializationUtils.serializeToBase64(ids));
        view.showForm(parameter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // Runs only after a non-null, successful refreshonbrd result; the list refresh reloads the
        // updated rows.
        if (StringUtils.equals(operateKey, "refreshonbrd") && operationResult != null
                && operationResult.isSuccess()) {
            this.getView().invokeOperation("refresh");
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Both the button result and the callback ID must match; any other message box result or
        // ID is ignored.
        if (MessageBoxResult.Yes.equals(event.getResult()) && CONFORM_REFRESH.equals(event.getCallBackId())) {
            invokeRefreshOnbrd();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        if (CLOSECALLBACK_REFRESH.equals(actionId)) {
            Object returnData = event.getReturnData();
            // The return data is cast to Boolean, and only a non-null true runs the operation.
            // Closing the form any other way ends the flow.
            if (returnData != null && (Boolean) returnData) {
                invokeRefreshOnbrd();
            }
        }
    }

    /**
     * Shared by both callbacks. The fresh option carries afterconfirm "1", so beforeDoOperation
     * lets the operation run instead of opening the confirm form again.
     */
    private void invokeRefreshOnbrd() {
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue(PARA_AFTERCONFIRM, "1");
        this.getView().invokeOperation("refreshonbrd", operateOption);
    }
}
