/*
 * Drives a list of pay-decision confirmation records. It narrows organization lookups by data
 * rules, sends hyperlink clicks and list operations to follow-up forms, downloads and printing,
 * and refreshes the list when those forms close. Revoke and template editing run in two passes.
 * The first pass cancels itself and opens a confirm box or a picker form, and the matching
 * callback re-invokes the same operation with an option variable set, which the second pass sees
 * and lets through. Closed-form callbacks are matched by the action ids given to each
 * CloseCallBack, so the ids used when opening a form and the case labels in closedCallBack must
 * stay in step.
 */
package kd.swc.hcdm.formplugin.applybill;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.DomainFactory;
import kd.sdk.swc.hcdm.common.enums.AdjAttributionTypeEnum;
import kd.swc.hcdm.business.domain.adjapplication.service.AdjApprovalApplicationService;
import kd.swc.hcdm.business.domain.adjapprbill.adjconfirm.AdjConfirmHelper;
import kd.swc.hcdm.common.enums.HCDMErrInfoEnum;
import kd.swc.hcdm.formplugin.adjapprbill.adjconfirm.AdjConfirmBaseEdit;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

public final class DecAdjConfirmList extends SWCDataBaseList implements AdjConfirmBaseEdit {

    /**
     * Obtained from DomainFactory when the plugin instance is built, and shared by PDF download,
     * attachment lookup, printing and the confirm-person query in beforeDoEditTpl.
     */
    private AdjApprovalApplicationService adjApprovalApplicationService = DomainFactory.getInstance(AdjApprovalApplicationService.class);

    /**
     * 线下确认回调控件标识
     */
    private static final String CALLBACK_OFFLINECONFIRM = "callback_offlineConfirm";
    /**
     * 调薪确认撤回
     */
    private static final String CALLBACK_REVOKECONFIRM = "callback_revokeConfirm";
    /**
     * Option variable key read in beforeDoOperation. An empty value means the user has not yet
     * agreed to the revoke, and confirmCallBack sets it to "1" before invoking donothing_revoke
     * again.
     */
    private static final String CONFIRM_REVOKE = "confirm_revoke";

    /**
     * 上传按钮回调标识
     */
    private static final String CALLBACK_UPLOAD = "callback_upload";

    /**
     * 调薪确认模板修改回调标识
     */
    private static final String CALLBACK_MODIFYCONFIRMTPL = "callback_modifyConfirmTpl";


    /**
     * The same entity number and permission item literal set here are reused by the organization
     * F7 data rule and by hasPerm, so changing one means changing all of them.
     */
    @Override
    public void initialize() {
        super.initialize();
        // 自定义权限参数：hr权限实体和权限项
        this.getView().getFormShowParameter().setCustomParam("customHREntityNumber", "hcdm_decadjconfirm");
        this.getView().getFormShowParameter().setCustomParam("customHRPermItemId", "47150e89000000ac");
        // 权限数据规则对应的组织字段标识
        this.getView().getFormShowParameter().setCustomParam("custom_parent_f7_prop", "adminorg");

    }

    /**
     * Overridden with an empty body, so this hook adds no list filter of its own and does not call
     * the base implementation.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
    }

    /**
     * Adds a permission data rule only to the management organization lookup in the filter
     * container; other lookups keep whatever the base implementation set.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // 获取F7控件的name标识
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQfilters();
        // The app id for permission checks comes from getCheckRightAppId with the same literal
        // used in billListHyperLinkClick.
        String checkRightAppId = getCheckRightAppId("0VO5EV13=I9W");
        switch(fieldName){
            case "manageadminorg.name":
                // Builds the data rule for the current user on the adminorg property of
                // hcdm_decadjconfirm under the permission item set in initialize. A null result
                // adds nothing, and the lookup keeps its existing filters.
                QFilter adminorgQFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(RequestContext.get().getCurrUserId(), checkRightAppId, "hcdm_decadjconfirm", "adminorg", "47150e89000000ac");
                if (adminorgQFilter != null) {
                    logger.debug("open company permQFilter is {}", JSON.toJSONString(adminorgQFilter));
                    filters.add(adminorgQFilter);
                }
                break;
            default:
                break;
        }
    }


    /**
     * Handles two clickable columns. For both, the click acts on the focused row only, whatever
     * other rows are ticked.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String colKey = args.getFieldName();
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        Long pkId = (Long) list.getFocusRowPkId();

        switch (colKey) {
            // 附件上传
            case "attachmentnum":
                // Cancelling stops the default hyperlink handling, so only the form opened here
                // appears.
                args.setCancel(true);
                String caption = ResManager.loadKDString("附件上传", "AdjConfirmEdit_7",
                        "swc-hcdm-formplugin");
                // Opens the offline-confirm form in upload mode for this one row. isBatch is
                // "false" here, while toolbar uploads pass "true".
                openOfflineConfirmEdit(Collections.singletonList(pkId), "upload", caption, "false");
                break;
            // 调薪确认模板浏览
            case "confirmtpl_name":
                args.setCancel(true);
                SWCDataServiceHelper confirmHelper = new SWCDataServiceHelper("hcdm_decadjconfirm");
                DynamicObject confirm = confirmHelper
                        .queryOne("id,confirmtpl", pkId);
                // A missing record ends the click with no message.
                if (ObjectUtils.isEmpty(confirm)) {
                    return;
                }
                String checkRightAppId = getCheckRightAppId("0VO5EV13=I9W");
                // hasPerm already shows the error notification when the check fails, so returning
                // is enough.
                if (!hasPerm(checkRightAppId, "hcdm_adjconfirmtpl")) {
                    return;
                }
                BaseShowParameter formShow = new BaseShowParameter();
                // 设置页面为查看状态
                formShow.setStatus(OperationStatus.VIEW);
                formShow.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShow.setParentPageId(this.getView().getPageId());
                // 设置页面唯一标识
                formShow.setPageId(this.getView().getPageId() + pkId);
                // hcdm_adjconfirmtpl为注册的表单标识
                formShow.setFormId("hcdm_adjconfirmtpl");
                // Opens the template that the record refers to, not the confirmation record
                // itself.
                formShow.setPkId(confirm.getLong("confirmtpl.id"));
                this.getView().showForm(formShow);
                break;
            default:
                break;
        }
    }

    /**
     * Handles only the first pass of template editing and revoke. Every other operation key goes
     * through to the base class unchanged.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("donothing_batchedittpl".equals(operateKey)
                || "donothing_edittpl".equals(operateKey)) {
            // beforeDoEditTpl may cancel args. The revoke check below uses a different key, so the
            // two branches never both run for one operation.
            beforeDoEditTpl(args, formOperate, operateKey);
        }

        if ("donothing_revoke".equals(operateKey)) {
            String variableValue = formOperate.getOption().getVariableValue(CONFIRM_REVOKE, "");
            // An empty variable marks the first pass. The operation is cancelled and only a
            // confirmation dialog is shown.
            if (SWCStringUtils.isEmpty(variableValue)) {
                args.setCancel(true);
                String msg = ResManager.loadKDString("只能撤回定调薪确认发送状态为“已发送”且定调薪确认状态为“未确认”的人员，撤回后"
                                + "员工点击查看定调薪确认时会显示为链接已失效",
                        "AdjConfirmEdit_20", "swc-hcdm-formplugin");
                // The callback id sends the user's answer to confirmCallBack, which starts the
                // second pass.
                this.getView().showConfirm(msg,
                        MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(CALLBACK_REVOKECONFIRM));

            }
        }
    }

    /**
     * Runs after an operation succeeded for at least one row, and acts only on the ids that
     * succeeded.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        FormOperate source = (FormOperate) afterDoOperationEventArgs.getSource();
        String opName = source.getOperateName().getLocaleValue();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Nothing runs when no row succeeded. This also guarantees a non-empty id list for
        // openPreview below.
        if (ObjectUtils.isEmpty(operationResult) || ObjectUtils
                .isEmpty(operationResult.getSuccessPkIds())
                || operationResult.getSuccessPkIds().size() == 0) {
            return;
        }
        // 确认对象id
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        // Casts each key to Long, so this relies on the confirm entity having long primary keys.
        List<Long> confirmIds = successPkIds.stream().map(data -> (Long) data)
                .collect(Collectors.toList());
        switch (operateKey){
            // 定调薪确认下载
            case "donothing_downloadattachment":
                // The view's download is called once for each string the service returns.
                List<String> strings = adjApprovalApplicationService.downloadAdjConfirmPDF(confirmIds);
                for(String string : strings){
                    this.getView().download(string);
                }
                break;
            // 定调薪确认预览
            case "donothing_preview":
                openPreview(confirmIds);
                break;
            // 定调薪确认线下确认
            case "donothing_offlineconfirm":
                // opName, the localized name of the operation, becomes the dialog caption.
                openOfflineConfirmEdit(confirmIds, "offlineconfirm", opName, "true");
                break;
            // 定调薪确认发起确认
            case "donothing_sendconfirm":
            // Sending and resending share the same refresh.
            case "donothing_repeatsend":
                updateView();
                break;
            // 当前人员撤回定调薪确认
            case "donothing_revoke":
                updateView();
                break;
            // 定调薪确认批量下载附件
            case "donothing_batchdownload":
                downloadAttachment(confirmIds, operateKey);
                break;
            // 定调薪确认批量打印
            case "donothing_batchprint":
                // false opens print settings first. Printing itself happens only after that dialog
                // closes with OK.
                batchPrint(confirmIds, false);
                break;
            case "donothing_batchedittpl":
            case "donothing_edittpl":
                updateView();
                break;
            case "donothing_batchupload":
                openOfflineConfirmEdit(confirmIds, "upload", opName, "true");
                break;
            default:
                break;
        }
    }

    /**
     * 确认框关闭后的回调事件
     *
     * @param event 消息框关闭事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        switch (callBackId) {
            case CALLBACK_REVOKECONFIRM:
                // Only Yes re-runs the operation. Cancel or closing the box revokes nothing,
                // because the first pass was already cancelled.
                if (MessageBoxResult.Yes.equals(event.getResult())) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue(CONFIRM_REVOKE, "1");
                    // The second pass of donothing_revoke finds CONFIRM_REVOKE set and is not
                    // cancelled again.
                    this.getView().invokeOperation("donothing_revoke", operateOption);
                }
                break;
            default:
        }

    }

    // 关闭子窗体后触发父窗体关闭子窗体的回调方法
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Each case label matches an action id passed to a CloseCallBack in this class.
        switch (actionId){
            case CALLBACK_OFFLINECONFIRM:
                // The list is refreshed before any message, even when the child form returns no
                // data.
                updateView();
                Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent
                        .getReturnData();
                if (returnData != null) {
                    // Missing keys default to a tip notification with the generic completion text.
                    Boolean isSuccess = (Boolean) returnData.getOrDefault("issuccess",
                            Boolean.FALSE);
                    String msg = (String) returnData.getOrDefault("msg",
                            ResManager.loadKDString("确认完成。", "AdjConfirmOfflineEdit_3",
                                    "swc-hcdm-formplugin"));
                    if (isSuccess) {
                        this.getView().showSuccessNotification(msg);
                    } else {
                        this.getView().showTipNotification(msg);
                    }
                }
                break;
            case CALLBACK_UPLOAD:
                updateView();
                // Any non-null return data counts as a finished upload; its content is not
                // inspected.
                if (closedCallBackEvent.getReturnData() != null) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("上传完成。", "AdjConfirmOfflineEdit_7",
                            "swc-hcdm-formplugin"));
                }
                break;
            case "hcdm_adjconfirmtpl_update":
                // The picker form returns the chosen template, whether to update, and the
                // operation key it was opened for.
                returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
                if (returnData != null) {
                    // A missing tplId becomes 0 and is passed on as the string "0".
                    Long tplId = (Long) returnData.getOrDefault("tplId", 0L);
                    Boolean isUpdate = (Boolean) returnData.getOrDefault("isUpdate", Boolean.FALSE);
                    // The operation key comes back from the picker, which received it as the op
                    // custom param. Without it, the batch variant runs.
                    String opKey = (String) returnData.getOrDefault("op", "donothing_batchedittpl");
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("tplId", String.valueOf(tplId));
                    option.setVariableValue("isUpdate", String.valueOf(isUpdate));
                    // doOp marks the second pass, so beforeDoEditTpl lets the operation through
                    // instead of reopening the picker.
                    option.setVariableValue("doOp", "1");
                    this.getView().invokeOperation(opKey, option);
                }
                break;
            // 打印设置界面关闭回调
            case "print_setting_close":
                Object returnPrintData = closedCallBackEvent.getReturnData();
                // Only the string btnok triggers printing. Any other return, including null, does
                // nothing.
                if (returnPrintData instanceof String
                        && StringUtils.equals((String) returnPrintData, "btnok")) {
                    // A BillList bound to this list view under key billlistap is built here to
                    // read the rows currently selected in the list.
                    BillList billListAp = new BillList();
                    billListAp.setKey("billlistap");
                    billListAp.setEntityId(this.getView().getEntityId());
                    ListView listView = (ListView) this.getView();
                    billListAp.setBillFormId(listView.getBillFormId());
                    billListAp.setView(listView);
                    ListSelectedRowCollection selectedRows = billListAp.getSelectedRows();
                    List<Long> confirmIds = selectedRows.stream()
                            .map(data -> (Long) data.getPrimaryKeyValue())
                            .collect(Collectors.toList());
                    // true skips the settings dialog and prints to the default printer.
                    batchPrint(confirmIds, true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 功能权限
     */
    private boolean hasPerm(String appId, String entity) {
        // Checks the permission item from initialize on the given entity. When the check fails,
        // the entity's display name is put into the no-view-permission message.
        boolean hasViewPermission = SWCPermissionServiceHelper.hasPerm(appId, entity, "47150e89000000ac");
        if (!hasViewPermission) {
            String entityDescName = EntityMetadataCache.getDataEntityType(entity).getDisplayName().getLocaleValue();
            this.getView().showErrorNotification(HCDMErrInfoEnum.COMMON_WITHOUT_VIEW_PERMISSION.getMsg(entityDescName));
            return false;
        }
        return true;
    }

    private void updateView() {
        // refresh reloads the list, then donothing_update runs as a follow-up operation.
        this.getView().invokeOperation("refresh");
        this.getView().invokeOperation("donothing_update");
    }

    private void openPreview(List<Long> confirmIds) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hcdm_adjconfirmpreview");
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.Modal);
        parameter.setOpenStyle(openStyle);
        // 取一个id
        parameter.setCustomParam("adjconfirmpersonid", confirmIds.get(0) + "");
        // 全屏展示
        parameter.setShowFullScreen(true);
        parameter.setCaption(ResManager.loadKDString("预览", "AdjConfirmEdit_11",
                "swc-hcdm-formplugin"));
        this.getView().showForm(parameter);
    }

    /**
     * 打开线下确认页面
     *
     * @param confirmIds  调薪确认人id
     * @param operateType offlineconfirm upload
     * @param caption     页面标题
     */
    private void openOfflineConfirmEdit(List<Long> confirmIds, String operateType,
                                        String caption, String isBatch) {
        FormShowParameter parameter = new FormShowParameter();
        // Marks the child form as permitted, so opening it does not depend on a separate right
        // check here.
        parameter.setHasRight(true);
        parameter.setFormId("hcdm_offlineconfirm");
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.Modal);
        parameter.setOpenStyle(openStyle);
        parameter.setShowTitle(true);
        if (caption != null) {
            parameter.setCaption(caption);
        }
        // upload and every other operate type get different callback ids, and those ids decide
        // which message closedCallBack shows.
        if (SWCStringUtils.equals("upload", operateType)) {
            parameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_UPLOAD));
        } else {
            parameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_OFFLINECONFIRM));
        }
        // 调薪确认人ids,当前页面选中的ids
        parameter.setCustomParam("adjconfirmpersonids", StringUtils.join(confirmIds, ","));
        parameter.setCustomParam("operatetype", operateType);
        parameter.setCustomParam("isBatch", isBatch);
        this.getView().showForm(parameter);
    }

    /**
     * 下载附件
     *
     * @param confirmIds
     */
    private void downloadAttachment(List<Long> confirmIds, String operateKey) {
        // Returns attachment maps grouped by confirm-person id. Each map's url entry is what gets
        // downloaded.
        Map<Long, List<Map<String, Object>>> confirmPersonAttachment =
                adjApprovalApplicationService.getConfirmPersonAttachment(confirmIds, true);
        // Files of every confirm person are downloaded one call at a time, in map iteration order.
        for (Map.Entry<Long, List<Map<String, Object>>> entry : confirmPersonAttachment
                .entrySet()) {
            for (Map<String, Object> file : entry.getValue()) {
                this.getView().download((String) file.get("url"));
            }
        }
        // The log entry depends only on whether the map is empty, not on how many files were
        // downloaded.
        if (MapUtils.isEmpty(confirmPersonAttachment)) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("暂无可下载文件。", "AdjConfirmEdit_14",
                            "swc-hcdm-formplugin"));
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge(
                    "暂无可下载文件。", "AdjConfirmEdit_14",
                    "swc-hcdm-formplugin");
            SWCOpLogServiceHelper.addOpLog(this.getView(), operateKey, "",
                    opDesc);
        } else {
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge(
                    "成功", "AdjConfirmEdit_17",
                    "swc-hcdm-formplugin");
            SWCOpLogServiceHelper.addOpLog(this.getView(), operateKey, "",
                    opDesc);
        }
    }

    /**
     * 批量打印
     *
     * @param confirmIds
     * @param direct     直接打印
     */
    private void batchPrint(List<Long> confirmIds, boolean direct) {
        // Used as the operation name of the log entry written on the direct-print path.
        MultiLangEnumBridge opName = new MultiLangEnumBridge(
                "批量打印", "AdjConfirmEdit_12",
                "swc-hcdm-formplugin");
        // 直接打印时使用默认打印机，否则打开打印设置界面
        if (direct) {
            MultiLangEnumBridge opDesc = null;
            // A null printer id means no default printer is set. Nothing is printed, and the user
            // is asked to set one.
            Long printerId = AdjConfirmHelper.getDefaultPrinter();
            if (printerId != null) {
                // preCacheService runs with the printer id before the print call.
                preCacheService(printerId);
                adjApprovalApplicationService.doPrintAdjConfirmPDF(confirmIds,
                        String.valueOf(printerId));
                opDesc = new MultiLangEnumBridge(
                        "打印成功。", "AdjConfirmEdit_4",
                        "swc-hcdm-formplugin");
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("打印成功。", "AdjConfirmEdit_4",
                                "swc-hcdm-formplugin"));
            } else {
                opDesc = new MultiLangEnumBridge(
                        "请先设置打印机。", "AdjConfirmEdit_6",
                        "swc-hcdm-formplugin");
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先设置打印机。", "AdjConfirmEdit_6",
                                "swc-hcdm-formplugin"));
            }
            // One log entry is written for both outcomes, with the message chosen above.
            SWCOpLogServiceHelper.addOpLog(this.getView(), "batch print", opName, "",
                    opDesc);
        } else {
            // The settings dialog reports back through print_setting_close, which calls this
            // method again with direct set to true.
            openPrintSetting(this.getView(), new CloseCallBack(this, "print_setting_close"));
        }
    }

    /**
     * 批量编辑调薪确认模板事前
     *
     * @param args
     * @param formOperate
     * @param operateKey
     */
    private void beforeDoEditTpl(BeforeDoOperationEventArgs args, FormOperate formOperate,
                                 String operateKey) {
        // A non-empty doOp means the picker already ran and closedCallBack re-invoked the
        // operation. Without it, this is the first pass.
        if (SWCStringUtils.isNotEmpty(formOperate.getOption().getVariableValue("doOp", ""))) {
            if ("donothing_edittpl".equals(operateKey)) {
                ListSelectedRow listFocusRow = formOperate.getListFocusRow();
                ListSelectedRowCollection listSelectedData = formOperate.getListSelectedData();
                // For single edit, the selection is replaced by the focused row, so exactly one
                // record is changed even if several were ticked.
                listSelectedData.clear();
                listSelectedData.add(listFocusRow);
                formOperate.setListSelectedData(listSelectedData);
            }
        } else {
            // Collects the ids of the ticked rows to decide whether the single-record scope filter
            // applies.
            List<Long> adjConfirmPersonIds = args.getListSelectedData().stream()
                    .map(data -> (Long) data.getPrimaryKeyValue()).collect(Collectors.toList());
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("hcdm_adjconfirmtpl_update", false);
            showParameter.setCloseCallBack(new CloseCallBack(this, "hcdm_adjconfirmtpl_update"));
            // Only templates with status C are offered.
            QFilter qFilter = new QFilter("status", "=", "C");
            // 单编单的情况，定调薪类型作为筛选条件
            if (adjConfirmPersonIds.size() == 1 &&
                    "donothing_edittpl".equals(operateKey)) {
                // Example: a DECATTRTYPE attribution type adds applyscope in (A, AB), an
                // ADJATTRTYPE type adds (B, AB), and any other type or a missing record adds no
                // scope filter.
                Map<Long, DynamicObject> dataMap = adjApprovalApplicationService.queryConfirmPerson(adjConfirmPersonIds);
                DynamicObject data = dataMap.get(adjConfirmPersonIds.get(0));
                if (data != null) {
                    String attributionType = data.getString("salaryadjrsn.attributiontype");
                    if (AdjAttributionTypeEnum.DECATTRTYPE.getCode().equals(attributionType)) {
                        qFilter.and(new QFilter("applyscope", "in", Arrays.asList("A", "AB")));
                    }
                    if (AdjAttributionTypeEnum.ADJATTRTYPE.getCode().equals(attributionType)) {
                        qFilter.and(new QFilter("applyscope", "in", Arrays.asList("B", "AB")));
                    }
                }
            }
            // enable = 1 applies in every case, single or batch.
            qFilter.and(new QFilter("enable","=","1"));
            showParameter.getListFilterParameter().getQFilters()
                    .add(qFilter);
            // The operation key goes to the picker, so its return data can name the operation to
            // re-invoke.
            showParameter.setCustomParam("op", operateKey);
            this.getView().showForm(showParameter);
            // The first pass is always cancelled. The real operation runs only after the picker
            // returns data.
            args.setCancel(true);
        }
    }

}
