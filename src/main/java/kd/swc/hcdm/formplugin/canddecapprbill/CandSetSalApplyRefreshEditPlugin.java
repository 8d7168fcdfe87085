/*
 * Makes the refreshonbrd operation on a single candidate salary-setting apply run only after the
 * user confirms it. The first attempt is cancelled in beforeDoOperation. A serialized copy of the
 * form entity is then validated and refreshed, and the user sees a tip, an error, or a modal
 * confirm form. When that form closes with true, closedCallBack assigns any missing entry IDs and
 * re-invokes refreshonbrd with afterconfirm set to "1", which beforeDoOperation lets through. A
 * successful run is followed by the refresh operation so the form shows the new data.
 */
package kd.swc.hcdm.formplugin.canddecapprbill;

import java.util.Locale;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.swc.hcdm.business.domain.canddecapprbill.refresh.CandSetSalApplyRefreshHelper;
import kd.swc.hcdm.business.domain.canddecapprbill.refresh.CandSetSalApplyRefreshService;
import kd.swc.hcdm.business.domain.canddecapprbill.refresh.entity.RefreshResult;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 候选人定薪申请刷新定薪信息操作的表单插件
 *
 */
public final class CandSetSalApplyRefreshEditPlugin extends HRDataBaseEdit {

    /**
     * Operation option variable that tells the user's own click apart from the re-invocation after
     * confirmation. The user's click reads as "0", the default when the variable is absent. The
     * re-invocation carries "1". It is read in beforeDoOperation and written in closedCallBack.
     */
    private static final String PARA_AFTERCONFIRM = "afterconfirm";
    //刷新确认弹窗的回调事件ID
    private static final String CLOSECALLBACK_REFRESH = "closecallback_refresh";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        OperateOption option = formOperate.getOption();
        String afterConfirm = option.getVariableValue(PARA_AFTERCONFIRM, "0");
        // A user-started refreshonbrd carries no afterconfirm variable, so it is always cancelled
        // here and replaced by the confirm flow. Only the call from closedCallBack carries "1" and
        // reaches the operation.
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
        DynamicObject apply = this.getView().getModel().getDataEntity(true);
        // 拷贝一份用于校验，不修改界面上的数据对象
        DynamicObject applyCopy = (DynamicObject) SerializationUtils.clone(apply);
        // 刷新前检验
        RefreshResult result = CandSetSalApplyRefreshService.validateAndRefreshPersonByApply(applyCopy);
        // The message is built before the success check so one text serves both the no-change tip
        // and the error notification. A null result takes the error branch.
        String msg = CandSetSalApplyRefreshHelper.getMsgFromRefreshResult(result);
        if (result != null && result.isSuccess()) {
            if (!result.isChange()) {//若无更改，则不弹窗，给出没有变化的提示
                this.getView().showTipNotification(msg);
            } else {//若有更改，则弹窗确认刷新
                // The modal confirm form gets the fixed question as centerContent and the
                // changed-field list from the validation result as leftDownContent. Its return
                // value arrives in closedCallBack under CLOSECALLBACK_REFRESH.
                FormShowParameter parameter = new FormShowParameter();
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setFormId("hcdm_comfirmandexport");
                parameter.setCustomParam("centerContent", ResManager.loadKDString("更新后将会使用最新的入职信息刷新对应的定薪信息，确定更新？", "CandSetSalApplyRefreshEditPlugin_0", "swc-hcdm-formplugin", new Object[0]));
                // Locale.ROOT keeps the formatting independent of the user's locale; the single %s
                // is replaced by result.getChangedMsg().
                parameter.setCustomParam("leftDownContent", String.format(Locale.ROOT, ResManager.loadKDString("更新字段为：%s。", "CandSetSalApplyRefreshEditPlugin_1", "swc-hcdm-formplugin", new Object[0]), result.getChangedMsg()));
                parameter.setCloseCallBack(new CloseCallBack(this, CLOSECALLBACK_REFRESH));
                this.getView().showForm(parameter);
            }
        } else {
            this.getView().showErrorNotification(msg);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // The form is reloaded only after refreshonbrd returns a non-null, successful result. A
        // failed run leaves the form as it is.
        if (StringUtils.equals(operateKey, "refreshonbrd") && operationResult != null
                && operationResult.isSuccess()) {
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        if (CLOSECALLBACK_REFRESH.equals(actionId)) {
            Object returnData = event.getReturnData();
            // The return data is cast to Boolean, and only a non-null true continues. Any other
            // close of the confirm form ends the flow, with the operation still cancelled.
            if (returnData != null && (Boolean) returnData) {
                fillItemIds();
                // A fresh option carrying afterconfirm "1" is what lets the next beforeDoOperation
                // pass this call through instead of showing the dialog again.
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue(PARA_AFTERCONFIRM, "1");
                this.getView().invokeOperation("refreshonbrd", operateOption);
            }
        }

    }

    /**
     * Assigns primary keys to the form entity when any entryentity row still has id 0. An empty or
     * missing collection, or rows that all have IDs, return without touching the sequence.
     * Example: for row ids 101, 0, 102 the loop breaks at the second row, and the sequence reader
     * is called once for the whole apply.
     */
    private void fillItemIds() {
        DynamicObject apply = this.getView().getModel().getDataEntity(true);
        DynamicObjectCollection itemDyns = apply.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(itemDyns)) {
            return;
        }
        boolean isNeedFillId = false;
        for (DynamicObject itemDyn : itemDyns) {
            long itemDynId = itemDyn.getLong("id");
            if (itemDynId == 0) {
                isNeedFillId = true;
                break;
            }
        }
        if (!isNeedFillId) {
            return;
        }
        // The sequence reader is routed to the database of the apply's entity type, and
        // autoSetPrimaryKey receives the whole apply entity together with that type rather than
        // the single rows.
        SequenceReader seqReader = new SequenceReader(new DBRoute(apply.getDataEntityType().getDBRouteKey()));
        seqReader.autoSetPrimaryKey(new DynamicObject[]{apply}, apply.getDataEntityType());
    }
}
