/*
 * Backs the detail page of one salary adjustment file, which hosts embedded child forms and a
 * toolbar that drives the file's submit, unsubmit and audit steps. beforeBindData loads the file
 * by the fileid custom param, caches its status and adds the file's boid and assignment id to the
 * show parameters. beforeShowEmbedForm passes those parameters on to each child form, records the
 * child's pageId in the "pageids" cache and adds an anchor item for it. Toolbar operations are
 * checked in beforeDoOperation and then carried out in afterDoOperation by invokeFileOp, which
 * uses the cached pageIds to refuse while any child page is still in edit status.
 */
package kd.swc.hcdm.formplugin.adjfile;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AnchorItems;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.AnchorControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.embedform.BeforeShowEmbedFormEvent;
import kd.bos.form.control.embedform.EmbedForm;
import kd.bos.form.control.embedform.EmbedFormListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.bussiness.cert.HRCertCommonHelper;
import kd.hr.hbp.bussiness.cert.HRCertNoticeTypeEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.swc.hcdm.business.domain.salaryadjfile.AdjFileCertCommonHelper;
import kd.swc.hcdm.business.domain.salaryadjfile.dao.SalaryAdjFileServiceHelper;
import kd.swc.hcdm.common.enums.SalaryAdjFilePartEnum;
import kd.swc.hsbp.business.servicehelper.SWCCertCommonHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * desc: 定调薪档案记录详细界面插件
 */
public final class SalaryAdjFilePlugin extends AbstractFormPlugin implements EmbedFormListener {

    private static final Log log = LogFactory.getLog(SalaryAdjFilePlugin.class);

    private final String AP_RIGHT_SIDEBAR = "sideap";

    private static final String CLOSECALLBACKID_VIEW = "closecallbackid_view";
    /**
     * Toolbar item keys whose visibility is set from the file status in beforeBindData and
     * initToolBar.
     */
    private static final String BAR_SUBMIT = "bar_submit";
    private static final String BAR_UNSUBMIT = "bar_unsubmit";
    private static final String BAR_AUDIT = "bar_audit";
    /**
     * Form operation keys that afterDoOperation maps to the file entity's "submit", "unsubmit" and
     * "audit" operations.
     */
    private static final String OP_SUBMIT = "donothing_submit";
    private static final String OP_UNSUBMIT = "donothing_unsubmit";
    private static final String OP_AUDIT = "donothing_effect";

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // The fileid custom param must be a numeric string: Long.parseLong throws on null or
        // non-digits, so the page cannot bind without it.
        String fileId = getFileId();
        getModel().setValue("adjfileinfo", Long.valueOf(Long.parseLong(fileId)));
        DynamicObject fileData = SalaryAdjFileServiceHelper.queryAdjFileInfoByFileId(Long.parseLong(fileId));
        if (fileData == null) {
            // Without a file record, employee, the status cache, the extra show parameters and the
            // toolbar setup are all skipped, so child forms later get no status param.
            return;
        }
        getModel().setValue("employee", Long.valueOf(fileData.getLong("employee.id")));
        String adjFileStatu = "filestatus";
        adjFileStatu = fileData.getString(adjFileStatu);
        // 档案状态为D或E时，隐藏操作栏按钮
        if (adjFileStatu.equals("D") || adjFileStatu.equals("E")) {
            getView().setVisible(Boolean.FALSE, new String[]{BAR_SUBMIT, BAR_UNSUBMIT, BAR_AUDIT});
        }
        // The raw status is cached so that beforeShowEmbedForm can hand it to every embedded form.
        getView().getPageCache().put("status", adjFileStatu);
        getView().getFormShowParameter().setCustomParam("key_custom_param_fileboid",
            fileData.getString("boid"));
        getView().getFormShowParameter().setCustomParam("key_custom_param_assignment_id",
            fileData.getString("assignment.id"));
        // Re-caching the show parameter keeps the boid and assignment id set above for later
        // requests, such as beforeShowEmbedForm.
        getView().cacheFormShowParameter();
        // initToolBar reads the status again through its own query; status D matches no case
        // there, so the D/E hiding above is what governs D.
        initToolBar();
    }

    @Override
    public void beforeShowEmbedForm(BeforeShowEmbedFormEvent event) {
        FormShowParameter parameter = event.getShowParameter();
        EmbedForm embedForm = (EmbedForm) event.getSource();
        String embedFormKey = embedForm.getKey();
        String refFormNumber = embedForm.getRefFormNumber();
        if (parameter == null) {
            return;
        }
        Map<String, Object> customParams =
            getView().getFormShowParameter().getCustomParams();
        String status = getView().getPageCache().get("status");
        // Parent params fill in only the keys the child does not set itself, while status is
        // always written and overrides any child value.
        for (Map.Entry<String, Object> customParam : customParams.entrySet()) {
            if (!parameter.getCustomParams().containsKey(customParam.getKey())) {
                parameter.getCustomParams().put(customParam.getKey(), customParam.getValue());
            }
            if (SWCStringUtils.isNotEmpty(status)) {
                parameter.getCustomParams().put("status", status);
            }
        }
        // 非DynamicFormModel方式的子单据，使用关联字段作为外键
        if (!"DynamicFormModel".equals(embedForm.getRefModelType())) {
            // For a join field such as "employee.id" this yields "employee", which is the one case
            // that also supplies a key value, taken from the parent's employeeId param.
            String mainPropKey =
                String.valueOf(embedForm.getJoinRightField()).replace(".id", "");
            parameter.getCustomParams().put("customerKeyProp", mainPropKey);
            if ("employee".equals(mainPropKey)) {
                parameter.getCustomParams().put("customerKeyValue",
                    customParams.get("employeeId"));
            }
        }
        // 保存子页面的pageId
        setEmbedFormPageIdToPageCache(refFormNumber, parameter.getPageId());
        // 快速定位页面
        addItemToAnchorctrol(refFormNumber, embedFormKey, embedForm.getName().getLocaleValue());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        FormOperate op = (FormOperate) args.getSource();
        // The localized operation name is passed on so that the unsaved-page message can name the
        // action the user tried.
        String operateName = op.getOperateName().getLocaleValue();
        switch (operateKey) {
            case OP_SUBMIT:
                invokeFileOp("submit", operateName);
                break;
            case OP_UNSUBMIT:
                invokeFileOp("unsubmit", operateName);
                break;
            case OP_AUDIT:
                invokeFileOp("audit", operateName);
                break;
            case "donothing_refresh":
                refresh();
                break;
            default:
                break;
        }
    }

    /**
     * The map is read, updated and written back each time, so a repeated pageNumber replaces the
     * earlier pageId.
     */
    private void setEmbedFormPageIdToPageCache(String pageNumber, String pageId) {
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // pageNumber <-> pageId
        Map<String, String> pageIds = pageCache.get("pageids", Map.class);
        if (pageIds == null) {
            pageIds = new HashMap<>();
        }
        pageIds.put(pageNumber, pageId);
        pageCache.put("pageids", pageIds);
    }

    private void addItemToAnchorctrol(final String formNumber, final String formKey, final String caption) {
        // 预览页面不加入快速定位
        if ("hcdm_salaryadjfilepreview".equals(formNumber)) {
            return;
        }
        // 重新构建快速定位数据集合
        final String anchorCache = getPageCache().getBigObject("anchorctrol_items");
        // pageNumber <-> pageId
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        final Map<String, String> pageIdMap = pageCache.get("pageids", Map.class);
        List<AnchorItems> items = new ArrayList<>(); // 本地锚点
        if (HRStringUtils.isEmpty(anchorCache)) {
            items = new ArrayList<>(10);
        } else {
            items = SerializationUtils.fromJsonStringToList(anchorCache, AnchorItems.class);
        }
        // Items are told apart by target form key, so showing the same embedded form again adds no
        // second anchor.
        final boolean isExist = items.stream().anyMatch(item -> item.getTarget().equals(formKey));
        if (isExist) {
            return;
        }
        final AnchorItems anchorItems = new AnchorItems();
        anchorItems.setTarget(formKey);
        anchorItems.setCaption(caption);

        items.add(anchorItems);
        final AnchorControl anchorControl = (AnchorControl) getView()
            .getControl("anchorcontrolap");
        if (anchorControl != null) {
            // The whole list is passed, not only the new item, so the control holds every anchor
            // collected so far.
            anchorControl.addItems(items);
        }
        getPageCache().putBigObject("anchorctrol_items", SerializationUtils.toJsonString(items));
    }

    private void refresh() {
        getView().invokeOperation("refresh");
    }

    private void initToolBar() {
        String fileId = getFileId();
        // Visibility: A shows only submit, B shows unsubmit and audit, C and E hide all three; any
        // other status leaves the buttons as they are.
        String fileStatus = SalaryAdjFileServiceHelper.getAdjFileStatusByFileId(fileId);
        switch (fileStatus) {
            case "A":
                getView().setVisible(Boolean.TRUE, new String[]{BAR_SUBMIT});
                getView().setVisible(Boolean.FALSE, new String[]{BAR_UNSUBMIT});
                getView().setVisible(Boolean.FALSE, new String[]{BAR_AUDIT});
                break;
            case "B":
                getView().setVisible(Boolean.FALSE, new String[]{BAR_SUBMIT});
                getView().setVisible(Boolean.TRUE, new String[]{BAR_UNSUBMIT});
                getView().setVisible(Boolean.TRUE, new String[]{BAR_AUDIT});
                break;
            case "C":
                getView().setVisible(Boolean.FALSE, new String[]{BAR_SUBMIT});
                getView().setVisible(Boolean.FALSE, new String[]{BAR_UNSUBMIT});
                getView().setVisible(Boolean.FALSE, new String[]{BAR_AUDIT});
                break;
            case "E":
                getView().setVisible(Boolean.FALSE, new String[]{BAR_SUBMIT});
                getView().setVisible(Boolean.FALSE, new String[]{BAR_UNSUBMIT});
                getView().setVisible(Boolean.FALSE, new String[]{BAR_AUDIT});
                break;
            default:
                break;
        }
    }

    private void invokeFileOp(String opKey, String operateName) {
        // 校验是否存在未保存的页面
        Map<String, IFormView> childViewMap = getChildFormView();
        // The flag controls the refresh in finally; the unsaved-page return below clears it,
        // so the page does not refresh in that case.
        boolean isValidateSucess = true;
        try {
            boolean isExistUnsavePage = isExistUnsavedPage(childViewMap, operateName);
            if (isExistUnsavePage) {
                isValidateSucess = false;
                return;
            }
            String entityId = SalaryAdjFilePartEnum.baseInfo.getEntityId();
            String fileId = getFileId();
            // The file is reloaded by id instead of reusing bound data, so a file deleted
            // elsewhere is reported as gone rather than operated on.
            Object[] ids = new Object[]{Long.valueOf(fileId)};
            DynamicObject[] dynamicObjects = new SWCDataServiceHelper(entityId)
                .loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", ids)});
            if (dynamicObjects.length == 0) {
                isValidateSucess = false;
                getView().showErrorNotification(
                    ResManager.loadKDString("数据已不存在，请刷新页面。", "SalaryAdjFilePlugin_0",
                        "swc-hcdm-formplugin", new Object[0]));
                return;
            }
            OperateOption option = OperateOption.create();
            // These variables are set on the operation option, skipping the data permission checks
            // named in the keys for this call.
            option.setVariableValue("ishasright", "true");
            option.setVariableValue("skipCheckDataPermission", "true");
            option.setVariableValue("skipCheckSpecialDataPermission", "true");
            OperationResult operationResult = OperationServiceHelper.executeOperate(opKey, entityId,
                dynamicObjects, option);
            // A failed result shows its validation messages and suppresses the refresh, so the
            // user still sees the unchanged page.
            if (!operationResult.isSuccess()) {
                isValidateSucess = false;
                getView().showOperationResult(operationResult);
                return;
            }
            String message = operationResult.getMessage();
            if (operationResult.isShowMessage() && message != null) {
                // 警告信息
                getView().showOperationResult(operationResult);
                // 生效操作额外提示证书警告或错误
                if ("audit".equals(opKey)) {
                    SWCCertCommonHelper.showWarningOrErrorTip("0VO5EV13=I9W", "hcdm_adjfileinfo", this.getView());
                }
            }
        } catch (Exception e) {
            log.info("failure of submit file -> error message : {}", e);
            isValidateSucess = false;
            // Any failure, including one from the operation service, is wrapped in a generic
            // "operation failed" business exception after the flag is cleared, so no refresh
            // follows.
            throw new KDBizException(e, new ErrorCode("",
                ResManager.loadKDString("操作失败。", "SingleAddPersonFilePlugin_10",
                    "swc-hsas-formplugin", new Object[0])), new Object[0]);
        } finally {
            if (isValidateSucess) {
                refresh();
            }
        }
    }

    /**
     * Only pageIds that still resolve to a live BaseView are returned, so closed child pages are
     * skipped quietly.
     */
    private Map<String, IFormView> getChildFormView() {
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        Map<String, String> pageIdMap = pageCache.get("pageids", Map.class);
        Map<String, IFormView> childViewMap = new HashMap<>(16);
        for (Map.Entry<String, String> mapEntry : pageIdMap.entrySet()) {
            String pageNumber = mapEntry.getKey();
            String pageId = mapEntry.getValue();
            IFormView baseView = this.getView().getView(pageId);
            if (baseView == null) {
                continue;
            }
            if (baseView instanceof BaseView) {
                childViewMap.put(pageNumber, baseView);
            }
        }
        return childViewMap;
    }

    private boolean isExistUnsavedPage(Map<String, IFormView> childViewMap, String operateName) {
        boolean isExist = false;
        List<String> unsavedPages = new ArrayList<>();
        childViewMap.forEach((pageNumber, view) -> {
            OperationStatus viewStatus = view.getFormShowParameter().getStatus();
            // A child page counts as unsaved when its show status is EDIT; pages in view or add
            // status are not reported.
            if (viewStatus.compareTo(OperationStatus.EDIT) == 0) {
                unsavedPages.add(view.getFormShowParameter().getFormName());
            }
        });
        // The names are joined with "、" into the message's first placeholder, for example two
        // pages A and B give "A、B：…"; the message is built even when the list is empty but is
        // shown only when it is not.
        String notification = String.join("、", unsavedPages);
        notification =
            MessageFormat
                .format(
                    ResManager.loadKDString("{0}：页面没有保存，不能进行{1}操作。",
                        "SingleAddPersonFilePlugin_4", "swc-hsas-formplugin", new Object[0]),
                    notification, operateName);
        if (unsavedPages.size() > 0) {
            this.getView().showErrorNotification(notification);
            isExist = true;
        }
        return isExist;
    }

    private String getFileId() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        return (String) formShowParameter.getCustomParam("key_custom_param_fileid");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationEventArgs) {
        super.beforeDoOperation(beforeDoOperationEventArgs);
        FormOperate formOperate = (FormOperate) beforeDoOperationEventArgs.getSource();
        // Submit is cancelled when the page cache holds any value under hcdm_adjfileinfo, even
        // false, because only non-null is tested.
        if (StringUtils.equals(OP_SUBMIT, formOperate.getOperateKey())) {
            SWCPageCache pageCache = new SWCPageCache(this.getView());
            String adjFileModifyCacheKey = "hcdm_adjfileinfo";
            Boolean adjFileModifyCache = pageCache.get(adjFileModifyCacheKey, Boolean.class) != null;
            if (adjFileModifyCache) {
                getView().showTipNotification(
                    ResManager.loadKDString("定调薪档案基本信息没有保存，不能进行提交操作。",
                        "SalaryAdjFilePlugin_4", "swc-hcdm-formplugin", new Object[0]));
                beforeDoOperationEventArgs.setCancel(true);
            }
        }
        // Before audit, the certificates of the file's people are verified; an empty fileid skips
        // this check and lets the operation go on.
        if (OP_AUDIT.equals(formOperate.getOperateKey())) {
            String entityId = SalaryAdjFilePartEnum.baseInfo.getEntityId();
            String fileId = getFileId();
            if (SWCStringUtils.isEmpty(fileId)) {
                return;
            }
            SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(entityId);
            QFilter filter = new QFilter("id", "=", Long.parseLong(fileId));
            QFilter[] filters = {filter};
            // The query is by primary key, so at most one row comes back, giving a list of zero or
            // one global person id.
            DynamicObject[] adjFileDys = serviceHelper.queryOriginalArray("employee,employee.id,employee.globalperson.id", filters);
            List<Long> globalPersonIds = new ArrayList<>(10);
            for (DynamicObject adjFileDy : adjFileDys) {
                globalPersonIds.add(adjFileDy.getLong("employee.globalperson.id"));
            }
            Map<String, Object> veryfiResult = null;
            try {
                // A business exception here cancels the audit, shows the encode-type certificate
                // notice and is then rethrown to the caller.
                veryfiResult = AdjFileCertCommonHelper.verifyCertByGlobalPersonIds(globalPersonIds);
            } catch (KDBizException ex) {
                beforeDoOperationEventArgs.setCancel(true);
                String noticeType = HRCertNoticeTypeEnum.ENCODE.getName();
                this.getView().showForm(HRCertCommonHelper.getFormShowParameter(noticeType, (String) null, ex.getMessage()));
                throw ex;
            }
            Set<Long> failList = (Set<Long>) veryfiResult.get("failList");
            String message = (String) veryfiResult.get("message");
            // The result map is expected to hold failList, message and a nested msg map;
            // showMessageType "1" with a non-empty message cancels the audit and opens the
            // forbidden notice.
            String showMessageType = ((Map<String,String>)veryfiResult.get("msg")) .get("showMessageType");
            if ("1".equals(showMessageType) && SWCStringUtils.isNotEmpty(message)) {
                beforeDoOperationEventArgs.setCancel(true);
                this.getView().showForm(HRCertCommonHelper.getFormShowParameter(HRCertNoticeTypeEnum.FORBIDDEN.getName(), (String) null, (String) null));
            }
        }
        
    }

}
