/*
 * List plugin for candidate salary-setting applies. initialize passes the entity number,
 * permission item and parent F7 property to the base list. The same entity and permission item
 * limit filter-panel F7 lookups to permitted organizations. Clicking the adjfile_number link opens
 * the linked salary adjustment file in a new tab in view mode. beforeDoOperation checks
 * certificate count before new, adds a prompt for selected applies with not-yet-entered candidates
 * before submit and submiteffect, and adds a direct-effect prompt before submiteffect;
 * confirmCallBack re-invokes the operation with option flags that mark prompts already accepted.
 */
package kd.swc.hcdm.formplugin.canddecapprbill;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.sdk.swc.hcdm.common.enums.AdjAttributionTypeEnum;
import kd.swc.hcdm.business.domain.canddecapprbill.CandidateSetSalApplyHelper;
import kd.swc.hcdm.business.domain.canddecapprbill.syncfile.CandidateSetSalApplyService;
import kd.swc.hcdm.business.domain.salaryadjfile.AdjFileCertCommonHelper;
import kd.swc.hcdm.business.domain.salaryadjfile.AdjFileFormHelper;
import kd.swc.hcdm.business.domain.salaryadjfile.dao.SalaryAdjFileServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * 候选人定薪申请列表插件
 */
public final class CandidateDecApprovalBillList extends SWCDataBaseList {

    private static final Log LOGGER = LogFactory.getLog(CandidateDecApprovalBillList.class);
    // 生效确认框回调Id
    private static final String CALLBACK_SUBMITEFFECT = "call_submiteffect";
    /**
     * Option variable and page-cache key recording that the direct-effect prompt was accepted. The
     * value "1" makes submiteffect skip that prompt.
     */
    private static final String CONFIRM_SUBMITEFFECT = "confirm_submiteffect";
    private static final String CALLBACK_SUBMITEFFECT_ENTRYCONFIRM = "call_submiteffect_entryconfirm";
    // 提交确认框回调Id
    private static final String CALLBACK_SUBMIT_ENTRYCONFIRM = "call_submit_entryconfirm";
    /**
     * Option variable set to "1" once the not-yet-entered prompt has been accepted, so
     * isNeedShowEntryConfirm skips its query on the re-invoked operation.
     */
    private static final String CONFIRM_SUBMITEFFECT_ENTRYCONFIRM = "confirm_submiteffect_entryconfirm";
    private static final String EXPORT_LIST_EXPT = "exportlist_expt";

    @Override
    public void initialize() {
        // These custom params go to the base list, and the same entity number and permission item
        // ID are used again for the F7 permission filters below.
        getView().getFormShowParameter().setCustomParam("customHREntityNumber", "hcdm_canddecapprbill");
        getView().getFormShowParameter().setCustomParam("customHRPermItemId", "47150e89000000ac");
        getView().getFormShowParameter().setCustomParam("custom_parent_f7_prop", "adminorg");
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String colKey = args.getFieldName();
        // Only the adjfile_number column is handled, and only that case cancels the click. Other
        // link columns keep their default handling.
        switch (colKey) {
            case "adjfile_number":
                // 点击调薪单号，打开调薪档案单据
                clickNumber(args);
                break;
        }

    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        String operationKey = evt.getOperationKey();
        LOGGER.info("CandidateSetSalApplicationListPlugin itemKey type is {}", itemKey);
        LOGGER.info("CandidateSetSalApplicationListPlugin operationKey is {}", operationKey);
        // exportlist is always cancelled on this list and logged, whatever the item key is.
        if ("exportlist".equals(operationKey)) {
            LOGGER.error("operation exportlist in list is forbidden");
            evt.setCancel(true);
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // F7字段标识
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQfilters();
        // The permitted organizations are fetched for every F7 field, including fields that match
        // no case below.
        String checkRightAppId = this.getCheckRightAppId("0VO5EV13=I9W");
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs(checkRightAppId,
                "hcdm_canddecapprbill",
                "47150e89000000ac");
        switch (fieldName) {
            case "salarystructure.name":
                addBaseOrgFilter(filters, permOrgs, "hcdm_salaystructure");
                break;
            case "stdscm.name":
                addBaseOrgFilter(filters, permOrgs, "hcdm_stdscm");
                break;
            case "salaryadjrsn.name": {// 定薪原因-生效 只显示生效＋定薪原因
                // The three conditions are joined with AND into one filter: audit status C,
                // enabled, and the salary-setting attribution type. The org filters for
                // hsbs_salaryadjustrsn are added as separate list entries.
                QFilter qFilter = new QFilter("status", "=", "C");
                qFilter.and(new QFilter("enable", "=", "1"));
                //只能选择调薪原因归属类型为定薪的
                qFilter.and(new QFilter("attributiontype", "=", AdjAttributionTypeEnum.DECATTRTYPE.getCode()));
                filters.add(qFilter);
                addBaseOrgFilter(filters, permOrgs, "hsbs_salaryadjustrsn");
                break;
            }
            case "company.name": // 公司字段数据权限用adminorg
                // The company field is limited by the data rule on the adminorg property, not by
                // base-org filters. This applies only when the user lacks permission on all
                // organizations.
                if (!permOrgs.hasAllOrgPerm()) {
                    QFilter dataRuleForBdProp = SWCPermissionServiceHelper.getDataRuleForBdProp(
                            RequestContext.get().getCurrUserId(),
                            checkRightAppId,
                            "hcdm_canddecapprbill",
                            "adminorg",
                            "47150e89000000ac");
                    filters.add(dataRuleForBdProp);
                }
                break;
        }
    }

    /**
     * Adds nothing when permOrgs is null or grants all organizations, or when the helper returns
     * null. Otherwise it appends the helper's filters for the given entity to the F7 filter list
     * in place.
     */
    private void addBaseOrgFilter(List<QFilter> filters, HasPermOrgResult permOrgs, String entityName) {
        if (null != permOrgs && !permOrgs.hasAllOrgPerm()) {
            List<QFilter> baseOrgFilters = SalaryAdjFileServiceHelper.getBaseOrgFilters(permOrgs, entityName);
            if (null != baseOrgFilters) {
                filters.addAll(baseOrgFilters);
            }
        }
    }


    private void clickNumber(HyperLinkClickArgs args) {
        // Cancelling stops the default hyperlink handling. The apply's primary key comes from the
        // focused list row, not from the clicked cell's value.
        args.setCancel(true);
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        Long candPkId = (Long) list.getFocusRowPkId();
        openSalaryAdjFile(candPkId);
    }

    private void openSalaryAdjFile(Long candPkId) {
        // Nothing opens when the apply is not found or has no linked adjustment file, shown by
        // adjfile.id being 0.
        DynamicObject candSetSalApplDy = CandidateSetSalApplyHelper.getCandSetSalApplById(candPkId);
        if (Objects.nonNull(candSetSalApplDy)) {
            long adjFileId = candSetSalApplDy.getLong("adjfile.id");
            if (adjFileId != 0) {
                FormShowParameter showParameter = new FormShowParameter();
                // 调薪档案查看界面
                showParameter.setFormId("hcdm_adjsalaryfileview");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setCustomParam("key_custom_param_fileid", String.valueOf(adjFileId));
                // The page ID is the list page ID followed by the file ID. For example, file 500
                // opened from list page P gets page ID P500.
                showParameter.setPageId(getView().getPageId() + adjFileId);
                showParameter.setCustomParam("isFromAdjFIle", "true");
                // 主实体标识及数据ID
                showParameter.setCustomParam("mainEntityNumber", "hcdm_adjfileinfo");
                showParameter.setCustomParam("mainDataId", String.valueOf(adjFileId));
                String adjFileCaption = AdjFileFormHelper.getAdjFileCaption(adjFileId);
                showParameter.setStatus(OperationStatus.VIEW);
                // The caption is set only when the helper returns non-empty text; otherwise the
                // form keeps its default caption.
                if (SWCStringUtils.isNotEmpty(adjFileCaption)) {
                    showParameter.setCaption(adjFileCaption);
                }
                this.getView().showForm(showParameter);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey) {
            case "new":
                // When verifyCertCount returns false the new operation is cancelled; the view is
                // passed to the helper.
                if (!AdjFileCertCommonHelper.verifyCertCount(this.getView())) {
                    args.setCancel(true);
                }
                break;
            case "submiteffect": {
                // The not-yet-entered check runs first. The direct-effect prompt is considered
                // only when that check returns nothing, either because no such candidates exist or
                // because the entry prompt was already accepted.
                String entryConfirmMsg = isNeedShowEntryConfirm(operateKey, source);
                if (!StringUtils.isEmpty(entryConfirmMsg)) {
                    args.setCancel(true);
                    this.getView().showConfirm(entryConfirmMsg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACK_SUBMITEFFECT_ENTRYCONFIRM));
                } else {
                    // A missing flag counts as "0", so the direct-effect prompt appears unless
                    // this call came from an accepted prompt that set the flag to "1".
                    String confirmResult = source.getOption().getVariableValue(CONFIRM_SUBMITEFFECT, "0");
                    if (StringUtils.equals(confirmResult, "0")) {
                        args.setCancel(true);
                        String msg = ResManager.loadKDString("点击后将会把候选人定薪申请直接提交生效，是否继续？", "CandidateSetSalApplicationListPlugin_0", "swc-hcdm-formplugin", new Object[0]);
                        this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACK_SUBMITEFFECT));
                    }
                }
                break;
            }
            case "submit": {
                // submit gets only the not-yet-entered prompt and no direct-effect prompt.
                String entryMsg = isNeedShowEntryConfirm(operateKey, source);
                if (!StringUtils.isEmpty(entryMsg)) {
                    args.setCancel(true);
                    this.getView().showConfirm(entryMsg,MessageBoxOptions.OKCancel,new ConfirmCallBackListener(CALLBACK_SUBMIT_ENTRYCONFIRM));
                }
                break;
            }
            case EXPORT_LIST_EXPT:
                // The caption is changed on the list's show parameter, and cacheFormShowParameter
                // stores the changed parameter again. The operation itself is not cancelled.
                ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
                listShowParameter.setCaption(ResManager.loadKDString("定薪信息", "CandidateDecApprovalBillList_0",
                        "swc-hcdm-formplugin", new Object[0]));
                getView().cacheFormShowParameter();
        }
    }

    // 选中记录中存在未入职人员时返回确认提示，否则返回null
    private String isNeedShowEntryConfirm(String operateKey,FormOperate source){
        // The query is skipped when the entry prompt was already accepted. Selected rows are
        // collected into a Set, so a primary key selected twice is queried once.
        String entryConfirm = source.getOption().getVariableValue(CONFIRM_SUBMITEFFECT_ENTRYCONFIRM, "0");
        if(StringUtils.equals(entryConfirm,"0")){
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            Set<Long> applyIds = selectedRows.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toSet());
            int count = CandidateSetSalApplyService.queryNotEntryNumByIds(applyIds);
            // A non-zero count returns the service's message for this operation key and count;
            // zero falls through to null.
            if (count != 0) {
                return CandidateSetSalApplyService.getEntryConfirmMsg(operateKey,count);
            }
        }
        return null;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        IPageCache pageCache = this.getPageCache();
        switch (callBackId) {
            case CALLBACK_SUBMITEFFECT:
                if (MessageBoxResult.Yes.equals(result)) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue(CONFIRM_SUBMITEFFECT, "1");
                    // Yes stores "1" in the page cache as well as in the option. If the re-invoked
                    // submiteffect then stops at the not-yet-entered prompt, that prompt's
                    // callback can still pass the effect confirmation on. Pressing No clears the
                    // cache.
                    pageCache.put(CONFIRM_SUBMITEFFECT, "1");
                    if ("1".equals(pageCache.get(CONFIRM_SUBMITEFFECT_ENTRYCONFIRM))) {
                        operateOption.setVariableValue(CONFIRM_SUBMITEFFECT_ENTRYCONFIRM, "1");
                    }
                    pageCache.remove(CONFIRM_SUBMITEFFECT_ENTRYCONFIRM);
                    this.getView().invokeOperation("submiteffect", operateOption);
                } else {
                    pageCache.remove(CONFIRM_SUBMITEFFECT);
                    pageCache.remove(CONFIRM_SUBMITEFFECT_ENTRYCONFIRM);
                }
                break;
            case CALLBACK_SUBMITEFFECT_ENTRYCONFIRM:
            case CALLBACK_SUBMIT_ENTRYCONFIRM:
                if (MessageBoxResult.Yes.equals(result)) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue(CONFIRM_SUBMITEFFECT_ENTRYCONFIRM, "1");
                    if (CALLBACK_SUBMITEFFECT_ENTRYCONFIRM.equals(callBackId)) {
                        pageCache.put(CONFIRM_SUBMITEFFECT_ENTRYCONFIRM, "1");
                    }
                    // Forwards the cached effect confirmation. Example: Yes on the effect prompt
                    // caches "1", the re-invoked submiteffect finds 2 not-entered candidates and
                    // shows the entry prompt, and Yes there re-invokes with both flags "1", so
                    // neither prompt appears again.
                    operateOption.setVariableValue(CONFIRM_SUBMITEFFECT, pageCache.get(CONFIRM_SUBMITEFFECT));
                    // The callback ID decides which operation is re-invoked:
                    // CALLBACK_SUBMIT_ENTRYCONFIRM reruns submit, and the other ID reruns
                    // submiteffect.
                    String opKey = CALLBACK_SUBMIT_ENTRYCONFIRM.equals(callBackId) ? "submit" : "submiteffect";
                    this.getView().invokeOperation(opKey, operateOption);
                }
                pageCache.remove(CONFIRM_SUBMITEFFECT); // 不论点是/否，移除缓存
                break;
        }

    }
}
