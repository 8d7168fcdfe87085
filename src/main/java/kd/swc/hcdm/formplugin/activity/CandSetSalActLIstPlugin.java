/*
 * Drives the list of candidate salary-setting collaboration records. It limits rows by activity
 * base and fills each row's application status through a custom data provider. Creating
 * applications is gated by a certificate-count check and permission checks, and the result is then
 * summarised, or the single new bill is opened. Deleting and stopping work in two passes: the
 * first invocation shows a confirm box and is cancelled, then confirmCallBack re-invokes the same
 * operation with an option variable that lets it through. Clicking the application number opens
 * the linked application after existence, permission and organisation checks.
 */
package kd.swc.hcdm.formplugin.activity;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.swc.hcdm.business.domain.activity.ActivityBaseDynHelper;
import kd.swc.hcdm.business.domain.canddecapprbill.CandidateSetSalApplyHelper;
import kd.swc.hcdm.business.domain.salaryadjfile.AdjFileCertCommonHelper;
import kd.swc.hcdm.common.enums.HCDMErrInfoEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * hcdm_candsetsalact列表插件
 */
public final class CandSetSalActLIstPlugin extends SWCDataBaseList {

    /**
     * Shared by the outer plugin and the static data provider class, which logs application
     * numbers that have no match through it.
     */
    private static final Log log = LogFactory.getLog(CandSetSalActLIstPlugin.class);

    /**
     * Callback id of the stop confirmation box; confirmCallBack matches it in order to run
     * stopcandsetsalact again.
     */
    private static final String CALLBACK_STOPCANDSETSALACT = "call_stopcandsetsalact";

    /**
     * Option variable that marks the stop operation as confirmed. When it is absent or "0" the box
     * must be shown; confirmCallBack sets it to "1".
     */
    private static final String CONFIRM_STOPCANDSETSALACT = "confirm_stopcandsetsalact";

    @Override
    public void setFilter(SetFilterEvent e) {
        // Keeps only rows whose activitybase is among the ids returned by
        // ActivityBaseDynHelper.queryIdByCurrUser.
        e.addCustomQFilter(new QFilter("activitybase", "in", ActivityBaseDynHelper.queryIdByCurrUser()));
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Replaces the provider set by the superclass, so that each loaded page also gets the
        // candsetsalapplstatus value.
        args.setListDataProvider(new CandSetSalApplyProviderImpl());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Every case that needs user confirmation cancels the first run and relies on
        // confirmCallBack to invoke the operation again.
        switch (operateKey) {
            case "createappl":
                // 校验证书数量
                boolean verifyCertCountResult = AdjFileCertCommonHelper.verifyCertCount(this.getView());
                // Both checks always run, and either one failing cancels the operation.
                // validatePerm shows its own error message.
                if (!verifyCertCountResult) {
                    args.setCancel(true);
                }
                // 校验权限
                if(!validatePerm(super.getCheckRightAppId("0VO5EV13=I9W"))){
                    args.setCancel(true);
                }
                break;
            case "deleteappl":
                // Each selected key is turned into its text and parsed as a long, so a non-numeric
                // key would throw NumberFormatException.
                List<Long> pkIds = Arrays.stream(formOperate.getListSelectedData().getPrimaryKeyValues())
                        .map(String::valueOf).map(Long::valueOf).collect(Collectors.toList());
                // 二次确认
                RefObject<Object> confirmCallBackObj = new RefObject<>();
                // Second pass: confirmCallBack sets a variable named after the operation key. Its
                // presence means the user already confirmed, so the method returns without
                // cancelling and the delete proceeds.
                if (formOperate.getOption().tryGetVariableValue(operateKey, confirmCallBackObj)) {
                    return;
                }
                // With no rows selected no box is shown, yet the operation is still cancelled
                // below.
                if (pkIds.size() > 0) {
                    // 删除确认
                    this.getView().showConfirm(
                            HCDMErrInfoEnum.COMMON_LIST_DELETE_ENTITY_CONFIRM.getMsg(pkIds.size(), HCDMErrInfoEnum.COMMON_CAND_ADJ_APPR_BILL.getMsg()),
                            MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener(operateKey));
                }
                // The first pass always stops here; the delete runs only when confirmCallBack
                // re-invokes deleteappl after Yes.
                args.setCancel(true);
                break;
            case "stopcandsetsalact":
                // 是否已确认
                String customConfirm = formOperate.getOption().getVariableValue(
                        CONFIRM_STOPCANDSETSALACT, "0");
                // The default "0" covers a first click without the variable. Only the
                // re-invocation from confirmCallBack carries "1" and is allowed to run.
                if (StringUtils.equals(customConfirm, "0")) {
                    args.setCancel(true);
                    // 提示语：“当前操作会结束定薪协作，结束后将不可再创建申请单，是否继续？”
                    String msg = ResManager.loadKDString(
                            "当前操作会结束定薪协作，结束后将不可再创建申请单，是否继续？",
                            "CandSetSalActLIstPlugin_3",
                            "swc-hcdm-formplugin", new Object[0]);
                    this.getView().showConfirm(
                            MessageFormat.format(msg, 1),
                            MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener(CALLBACK_STOPCANDSETSALACT));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult result = args.getOperationResult();
        // True when at least one record succeeded, even if others failed, so the list refreshes
        // after a partial success.
        boolean existsSuccsss = result != null && result.getSuccessPkIds() != null && result.getSuccessPkIds().size() > 0;
        switch (operateKey) {
            case "stopcandsetsalact":
                if (existsSuccsss) {
                    this.getView().invokeOperation("refresh");
                }
                // The success toast needs the whole result to succeed, while the refresh above
                // already happens on partial success.
                if (result != null && result.isSuccess()) {
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("结束成功。",
                                    "CandSetSalActLIstPlugin_5",
                                    "swc-hcdm-formplugin", new Object[0]));
                }
                break;
            case "createappl":
                this.showOpResult(args);
                break;
            case "deleteappl":
                if (existsSuccsss) {
                    this.getView().invokeOperation("refresh");
                }
                if (result != null && result.isSuccess()) {
                    this.getView().showSuccessNotification(HCDMErrInfoEnum.COMMON_DELETE_SUCCESSFULLY.getMsg());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        switch (callBackId) {
            case "deleteappl":
                // Cancel rights are checked first; when the helper reports a failure, the delete
                // is dropped without being invoked again.
                if (MessageBoxResult.Yes == result) {
                    boolean isCheckFail = SWCPermissionServiceHelper.checkCancelDataAndFunctionRight(this.getView(), true);
                    if (isCheckFail) {
                        return;
                    }

                    OperateOption option = OperateOption.create();
                    // The variable name equals the operation key "deleteappl". beforeDoOperation
                    // tests it with tryGetVariableValue to skip the confirm box on this second
                    // run.
                    option.setVariableValue(callBackId, Boolean.TRUE.toString());
                    this.getView().invokeOperation(callBackId, option);
                }
                break;
            case CALLBACK_STOPCANDSETSALACT:
                if (MessageBoxResult.Yes.equals(result)) {
                    final OperateOption operateOption = OperateOption.create();
                    // Invokes stop again with the confirmed flag set to "1", so beforeDoOperation
                    // no longer cancels it.
                    operateOption.setVariableValue(CONFIRM_STOPCANDSETSALACT, "1");
                    this.getView().invokeOperation("stopcandsetsalact", operateOption);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 显示操作结果
     */
    private void showOpResult(AfterDoOperationEventArgs args) {
        OperationResult operationResult = args.getOperationResult();

        if (operationResult == null) {
            return;
        }

        // Suppresses the default result message, so only the notifications or the form built here
        // are shown.
        operationResult.setShowMessage(false);
        int total = operationResult.getBillCount();
        int success = operationResult.getSuccessPkIds().size();

        // Example: 3 records selected and 3 succeeded takes the success branch. With exactly one
        // record, the new application is also opened in a tab.
        if (total == success) {
            if (total == 1) {
                this.showCandidateSetSalAppl(operationResult);
            }
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("创建候选人定薪申请单成功。",
                            "CandSetSalActLIstPlugin_0",
                            "swc-hcdm-formplugin", new Object[0]));
            this.getView().invokeOperation("refresh");
            return;
        }

        List<IOperateInfo> operateInfoList = operationResult.getAllErrorOrValidateInfo();
        List<String> errorMsgList = new ArrayList<>(operateInfoList.size());
        for (IOperateInfo iOperateInfo : operateInfoList) {
            String message = iOperateInfo.getMessage();
            // Reached only when some records failed. Each error text has the localized
            // save-validation prefix and the line-break fragments around it removed before
            // display.
            message = message.replace(ResManager.loadKDString("保存校验失败",
                    "CandSetSalActLIstPlugin_4", "swc-hcdm-formplugin", new Object[0]), "");
            message = message.replace("：\r\n", "");
            message = message.replace("  \r\n。", "");
            errorMsgList.add(message);
        }
        // A single selected record with one error gets a plain error notification instead of the
        // result form.
        if (total == 1 && errorMsgList.size() == 1) {
            this.getView().showErrorNotification(errorMsgList.get(0));
            return;
        }

        // Example: total 3 and success 2 give fail 1 and the text "selected 3 records, 2
        // succeeded, 1 failed". The result form lists the cleaned error messages, and the list
        // refreshes because success is above zero.
        int fail = total - success;
        String message = ResManager.loadKDString("共选择{0}条记录，{1}条成功，{2}条失败。"
                , "CandSetSalActLIstPlugin_1", "swc-hcdm-formplugin", new Object[]{total, success, fail});

        FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(ResManager.loadKDString("创建候选人定薪申请单"
                , "CandSetSalActLIstPlugin_2", "swc-hcdm-formplugin", new Object[0]), message, errorMsgList);
        this.getView().showForm(parameters);

        if (success > 0) {
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default hyperlink action is always cancelled. Only the candsetsalapplnum column gets
        // custom handling; clicks on other columns do nothing.
        args.setCancel(true);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        if (SWCStringUtils.isEmpty(fieldName)) {
            return;
        }
        if (StringUtils.equals("candsetsalapplnum", fieldName)) {
            try {
                // Any failure while opening is logged and rethrown as a business exception with an
                // empty code and a localized message, keeping the original exception as cause.
                openCandSetSalApply(super.getCheckRightAppId("0VO5EV13=I9W"));
            } catch (Exception exception) {
                log.error("CandSetSalActLIstPlugin.billListHyperLinkClick error:", exception);
                String errorMsg = ResManager.loadKDString("打开候选人定薪申请单详情失败。", "CandSetSalActLIstPlugin_9",
                        "swc-hcdm-formplugin", new Object[0]);
                throw new KDBizException(exception, new ErrorCode("", errorMsg));
            }
        }
    }

    /**
     * 根据定薪协作信息跳转
     */
    private void openCandSetSalApply(String checkRightAppId) {
        IListView listView = (IListView) this.getView();

        // The focused row key is parsed through its text, so the collaboration record must have a
        // numeric primary key.
        Long pkId = Long.valueOf(String.valueOf(listView.getFocusRowPkId()));

        // 根据定薪协作id 获取定薪申请单
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_candsetsalact");
        DynamicObject candSetSalActDy = helper.loadSingle(pkId);
        long candSetSalApplId = candSetSalActDy.getLong("candsetsalapplid");

        // 根据定薪申请id取出定薪申请
        helper.setEntityName("hcdm_canddecapprbill");
        DynamicObject candSetSalApplDy = helper.loadSingle(candSetSalApplId);
        // A missing application ends the method with a tip rather than an error.
        if (HRObjectUtils.isEmpty(candSetSalApplDy)) {
            // 候选人定薪申请单不存在
            this.getView().showTipNotification(HCDMErrInfoEnum.CANDIDATE_SET_SALARY_APPL_BILL_NO_NOT_EXISTS.getMsg());
            return;
        }

        // 查看权限
        boolean hasViewPermssion = SWCPermissionServiceHelper.hasPerm(checkRightAppId,
                "hcdm_canddecapprbill", "47150e89000000ac");
        if (!hasViewPermssion) {
            // 没有查看权限
            String entityDescName = EntityMetadataCache.getDataEntityType("hcdm_canddecapprbill")
                    .getDisplayName().getLocaleValue();
            listView.showErrorNotification(HCDMErrInfoEnum.COMMON_WITHOUT_VIEW_PERMISSION.getMsg(entityDescName));
            return;
        }

        // 拥有全部组织权限时可查看所有数据
        long orgId = candSetSalApplDy.getLong("org.id");
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs(checkRightAppId, "hcdm_canddecapprbill", "47150e89000000ac");
        // Organisation checks run only without all-org permission. The application's org must be
        // among the permitted ones, and an org id of 0 always fails.
        if (!permOrgs.hasAllOrgPerm()) {
            // 获取有权限的组织
            Set<Long> hasPermOrgs = Sets.newHashSet(permOrgs.getHasPermOrgs());

            if (CollectionUtils.isEmpty(hasPermOrgs) || orgId == 0L || !hasPermOrgs.contains(orgId)) {
                // 没有“%s”页面“薪酬管理组织”数据范围权限。
                String entityDescName = EntityMetadataCache.getDataEntityType("hcdm_canddecapprbill")
                        .getDisplayName().getLocaleValue();
                String message = ResManager.loadKDString("没有“%s”页面“薪酬管理组织”数据范围权限。", "CandSetSalActLIstPlugin_6",
                        "swc-hcdm-formplugin", new Object[]{entityDescName});
                this.getView().showErrorNotification(message);
                return;
            }

            // 获取有权限的行政组织
            Long adminOrgId = candSetSalApplDy.getLong("adminorg.id");
            Set<Long> adminOrgIdsIds = SWCPermissionServiceHelper.getAdminOrgSetByPermItem(Long.valueOf(RequestContext.get()
                            .getCurrUserId()), checkRightAppId, "hcdm_canddecapprbill", "47150e89000000ac",
                    "adminorg");
            // A null admin-org set skips this check. An empty set, or one lacking the
            // application's admin org, blocks the opening.
            if (adminOrgIdsIds != null && (adminOrgIdsIds.size() == 0 || !adminOrgIdsIds.contains(adminOrgId))) {
                // 没有“%s”页面“行政组织”数据范围权限。
                String entityDescName = EntityMetadataCache.getDataEntityType("hcdm_canddecapprbill")
                        .getDisplayName().getLocaleValue();
                String message = ResManager.loadKDString("没有“%s”页面“行政组织”数据范围权限。", "CandSetSalActLIstPlugin_7",
                        "swc-hcdm-formplugin", new Object[]{entityDescName});
                this.getView().showErrorNotification(message);
                return;
            }
        }

        // The candidate name comes from the entry row that matches the list's current selection
        // and is used in the tab caption.
        String candidateName = this.getSelectInfo(candSetSalActDy, "candidate.name");

        // 显示候选人定薪申请单Form

        String caption = EntityMetadataCache.getDataEntityType("hcdm_canddecapprbill")
                .getDisplayName().getLocaleValue() + "-" + candidateName;

        BaseShowParameter baseShowParameter = new BaseShowParameter();

        baseShowParameter.setPkId(candSetSalApplId);
        baseShowParameter.setCaption(caption);
        String appId = this.getView().getFormShowParameter().getCheckRightAppId();
        // The page id joins session id, app id, form id and bill id, so it is the same for the
        // same bill within one session and app.
        baseShowParameter
                .setPageId(RequestContext.getOrCreate().getGlobalSessionId() + appId + "hcdm_canddecapprbill"
                        + candSetSalApplId);

        baseShowParameter.setFormId("hcdm_canddecapprbill");
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Opens in edit status with rights granted directly, since the view and organisation
        // checks were done above.
        baseShowParameter.setStatus(OperationStatus.EDIT);
        baseShowParameter.setHasRight(true);
        this.getView().showForm(baseShowParameter);
    }

    private void showCandidateSetSalAppl(OperationResult operationResult) {
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        if (CollectionUtils.isEmpty(successPkIds)) {
            return;
        }

        // Only the first successful key is used; the caller reaches this only when exactly one
        // record was processed and it succeeded.
        Object pkId = successPkIds.get(0);
        // Keys that are not Long instances open nothing.
        if (pkId instanceof Long) {
            Long actId = Long.valueOf(String.valueOf(pkId));
            Map<Long, DynamicObject> actIdToCandidateSetSalApplMap =
                    CandidateSetSalApplyHelper.getActIdToCandidateSetSalApplMapByActId(Sets.newHashSet(actId));
            if (CollectionUtils.isEmpty(actIdToCandidateSetSalApplMap)) {
                return;
            }

            DynamicObject candidateSetSalAppl = actIdToCandidateSetSalApplMap.get(actId);
            if (Objects.isNull(candidateSetSalAppl)) {
                return;
            }

            long id = candidateSetSalAppl.getLong("id");

            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId("hcdm_canddecapprbill");
            billShowParameter.setPkId(id);
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The application is shown in add-new status, using its id as the key to load.
            billShowParameter.setStatus(OperationStatus.ADDNEW);
            billShowParameter.setHasRight(true);
            this.getView().showForm(billShowParameter);
        }
    }

    /**
     * Page-loading provider that adds a candsetsalapplstatus property to the row type. It copies
     * each linked application's billstatus into that property, matching rows to applications by
     * bill number.
     */
    public static class CandSetSalApplyProviderImpl extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection actDyns = super.getData(start, limit);

            if (CollectionUtils.isEmpty(actDyns)) {
                return actDyns;
            }

            // The status property must be registered on the row type before set is called on it
            // below.
            this.addProps(actDyns.getDynamicObjectType());

            // Rows with an empty application number are left out of the query and skipped later.
            Set<String> candSedSalApplyNums = actDyns.stream()
                    .filter(obj -> !StringUtils.isEmpty(obj.getString("candsetsalapplnum"))).map(obj -> obj.getString("candsetsalapplnum"))
                    .collect(Collectors.toSet());

            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hcdm_canddecapprbill");
            // One query per page fetches every application whose billno is among the collected
            // numbers.
            DynamicObject[] applyDyns = serviceHelper.query("id,billno,billstatus", new QFilter[]{
                    new QFilter("billno", "in", candSedSalApplyNums)
            });

            // When no applications match, the rows are returned without any status values.
            if (applyDyns == null || applyDyns.length == 0) {
                return actDyns;
            }
            Map<String, DynamicObject> applyIdMap = Maps.newHashMapWithExpectedSize(applyDyns.length);
            for (DynamicObject applyDyn : applyDyns) {
                // If two applications share a bill number, the one returned later replaces the
                // earlier one in the map.
                applyIdMap.put(applyDyn.getString("billno"), applyDyn);
            }

            for (DynamicObject actDyn : actDyns) {
                String applyNum = actDyn.getString("candsetsalapplnum");
                if (StringUtils.isEmpty(applyNum)) {
                    continue;
                }
                DynamicObject applyDyn = applyIdMap.get(applyNum);
                // A number with no matching application is logged, and its row gets no status.
                if (applyDyn == null) {
                    log.info("CandSetSalActLIstPlugin CandSetSalApplyProviderImpl applyDyn is null applyNum=" + applyNum);
                    continue;
                }
                actDyn.set("candsetsalapplstatus", applyDyn.get("billstatus"));
            }
            return actDyns;
        }

        private void addProps(DynamicObjectType mainType) {
            BillStatusProp prop = new BillStatusProp();
            prop.setName("candsetsalapplstatus");
            mainType.addProperty(prop);
        }
    }

    private String getSelectInfo(DynamicObject candSetSalActDy, String selectKey) {
        IListView listView = (IListView) this.getView();
        ListSelectedRow currentSelectedRowInfo = listView.getCurrentSelectedRowInfo();
        DynamicObjectCollection entryEntity = candSetSalActDy.getDynamicObjectCollection("entryentity");
        String value = null;
        // Returns null when no entry matches; if several entries match, the last one's value wins.
        for (DynamicObject entry : entryEntity) {
            // Compares each entry's primary key with the entry key of the current selected row, so
            // the value belongs to the exact row selected in the list.
            if (entry.getPkValue().equals(currentSelectedRowInfo.getEntryPrimaryKeyValue())) {
                value = entry.getString(selectKey);
            }
        }
        return value;
    }

    /**
     * 是否拥有候选人定薪申请单的查看和新增权限
     */
    private boolean validatePerm(String checkRightAppId){
        // 查看权限
        boolean hasViewPermssion = SWCPermissionServiceHelper.hasPerm(checkRightAppId,
                "hcdm_canddecapprbill", "47150e89000000ac");
        // View permission is checked first; failing it returns false at once, without testing the
        // add permission.
        if (!hasViewPermssion) {
            // 没有查看权限
            String entityDescName = EntityMetadataCache.getDataEntityType("hcdm_canddecapprbill")
                    .getDisplayName().getLocaleValue();
            this.getView().showErrorNotification(HCDMErrInfoEnum.COMMON_WITHOUT_VIEW_PERMISSION.getMsg(entityDescName));
            return false;
        }

        // 新增权限
        boolean hasNewPermssion = SWCPermissionServiceHelper.hasPerm(checkRightAppId, "hcdm_canddecapprbill",
                "47156aff000000ac");
        // Add permission is tested only after view passed; failing it shows its own message and
        // returns false, so the caller cancels createappl.
        if (!hasNewPermssion) {
            // 没有“%s”的“新增”权限，请联系管理员。
            String entityDescName = EntityMetadataCache.getDataEntityType("hcdm_canddecapprbill")
                    .getDisplayName().getLocaleValue();
            this.getView().showErrorNotification(
                    ResManager.loadKDString("没有“%s”的“新增”权限，请联系管理员。", "CandSetSalActLIstPlugin_8",
                            "swc-hcdm-formplugin", new Object[]{entityDescName}));
            return false;
        }
        return true;
    }
}
