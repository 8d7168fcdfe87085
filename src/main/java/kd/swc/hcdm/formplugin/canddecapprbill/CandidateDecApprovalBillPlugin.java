/*
 * Runs the form for a candidate salary-setting approval bill. The user picks an onboarding record,
 * and the plugin fills in person data, organisation, salary structure and scheme, then builds
 * detail rows by matching standard items and calculating amounts through helper services.
 * Single-row edits go through executeSteps, which runs a chosen subset of AdjStep phases through
 * PersonAdjHelper and writes the results back to the grid. Changes that wipe data (org, country,
 * candidate, structure, scheme) first show a confirm dialog; the old and new values wait in the
 * page cache as Base64-serialized objects until confirmCallBack applies or restores them. Save and
 * submit are gated in beforeDoOperation, and flags in operation options and the page cache let an
 * operation be re-invoked after a dialog without asking again.
 */
package kd.swc.hcdm.formplugin.canddecapprbill;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.Plugin;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.QRCode;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.IBaseDataService;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sdk.swc.hcdm.common.Pair;
import kd.sdk.swc.hcdm.common.enums.AdjAttributionTypeEnum;
import kd.sdk.swc.hcdm.common.enums.StdScmItemApplicationScopeEnum;
import kd.sdk.swc.hcdm.common.enums.StdScmMatchTypeEnum;
import kd.swc.hcdm.business.application.helper.CommonHcdmBizHelper;
import kd.swc.hcdm.business.domain.adjapprbill.enums.ExcessControlEnum;
import kd.swc.hcdm.business.domain.adjapprbill.enums.OverStandardTypeEnum;
import kd.swc.hcdm.business.domain.canddecapprbill.CandidateBillHelper;
import kd.swc.hcdm.business.domain.canddecapprbill.CandidateDecApprovalBillGatherService;
import kd.swc.hcdm.business.domain.canddecapprbill.CandidateDecApprovalBillServiceHelper;
import kd.swc.hcdm.business.domain.canddecapprbill.CandidateSetSalApplyHelper;
import kd.swc.hcdm.business.domain.canddecapprbill.syncfile.CandidateSetSalApplyService;
import kd.swc.hcdm.business.domain.decadj.common.PersonAdjHelper;
import kd.swc.hcdm.business.domain.salaryadjfile.SalaryAdjFileHelper;
import kd.swc.hcdm.business.domain.salarystandardscm.SalaryStandardScmHelper;
import kd.swc.hcdm.common.applybill.entity.AdjAutoExecuteContext;
import kd.swc.hcdm.common.applybill.enums.AdjStep;
import kd.swc.hcdm.common.applybill.enums.PersonAdjBizMsg;
import kd.swc.hcdm.common.applybill.enums.PersonAdjMsgLevel;
import kd.swc.hcdm.common.applybill.enums.PersonAdjMsgShowPriority;
import kd.swc.hcdm.common.applybill.helper.DecAdjFieldManager;
import kd.swc.hcdm.common.constants.CandDecApprBillConstants;
import kd.swc.hcdm.common.entity.PersonAdjErrorEntity;
import kd.swc.hcdm.formplugin.applybill.ApplyBillFormUtils;
import kd.swc.hcdm.formplugin.applybill.ApplyBillSetBillTypeParamEdit;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.business.tab.UpdateTabNameHelper;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCCoreBaseBillPlugin;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;

/**
 * 候选人定薪申请单表单插件
 */
public final class CandidateDecApprovalBillPlugin extends SWCCoreBaseBillPlugin implements BeforeF7SelectListener, CandDecApprBillConstants {

    private final static Log LOGGER = LogFactory.getLog(CandidateDecApprovalBillPlugin.class); //获取日志工具;
    /**
     * Resource project name passed to every ResManager.loadKDString call in the class; messages
     * load from this project.
     */
    protected static final String SWC_HCDM_FORM_PLUGIN = "swc-hcdm-formplugin";
    /**
     * Panel key that afterBindData always disables, so person data comes only from the selected
     * onboarding record.
     */
    private static final String PERSON_INFO = "personinfo";
    /**
     * DEC_INFO and DEC_DETAIL are the panels that unlockPanelIfCandidateIsNotNull enables only
     * while an onboarding record is selected.
     */
    private static final String DEC_INFO = "decinfo";
    private static final String DEC_DETAIL = "decdetail";

    // 负载因子
    public static final float DEFAULT_LOAD_FACTOR = 0.75f;
    /**
     * Written to salaryadjrsn only when a candidate is picked without an offer template; when a
     * template exists, the reason is copied from the template instead.
     */
    private static final Long CANDIDATE_DEC_TYPE_ID = 1060L;// 候选人定薪调整原因id
    // 层级工具按钮key
    private static final String[] BILL_ENTRY_BTN = new String[]{"additembar","calbar","deletebar","matchbar"};
    /**
     * Passed by executeSteps as the extra-field set when it builds per-row parameters.
     */
    private static final Set<String> MSG_DISPLAY_FIELDS = ImmutableSet.of("adjfile.number", "employee.name", "employee.empnumber",
            "standarditem.name","stdscmv.name","salarystdv.name", "adminorg.name");
    /**
     * Callback ids that confirmCallBack switches on. Some dialogs build their listener from a
     * literal string rather than the constant (for example "changeorg" and "changestdscm"), so the
     * literals and constants must stay equal.
     */
    private final static String CHANGE_CANDIDATE = "changecandidate";
    private final static String CHANGE_ORG = "changeorg";
    private final static String CHANGE_COUNTRY = "changecountry";
    private static final String CHANGE_SALARYSTRUCTURE = "changesalarystructure";
    /**
     * Close-callback id of the excess-standard confirmation form; closedCallBack re-invokes the
     * stored operation when that form returns a Boolean.
     */
    private final static String CALLBACKID_NOEXCESSCONTROL = "callbackid_noexcesscontrol";
    private final static String CHANGE_STDSCM = "changestdscm";
    private final static String CALLBACK_SUBMITEFFECT = "call_submiteffect";
    /**
     * Used both as an operation-option variable and as a page-cache key. A value of "1" means the
     * user already confirmed, so beforeDoOperation skips the entry confirmation and the
     * submit-effect confirmation on the re-invoked pass.
     */
    private final static String CONFIRM_SUBMITEFFECT = "confirm_submiteffect";
    private final static String CONFIRM_MATCHFILE = "confirm_matchFile";
    /**
     * Page-cache key that holds the operation key waiting for the match-file confirmation. While
     * it is present, the next save or submit pass removes it and skips validation and file
     * matching once.
     */
    private final static String CONFIRM_MATCHFILE_OPTION = "confirm_matchfile_option";
    private final static String CALLBACK_SUBMITEFFECT_ENTRYCONFIRM = "call_submiteffect_entryconfirm";
    private final static String CALLBACK_SUBMIT_ENTRYCONFIRM = "call_submit_entryconfirm";
    /**
     * 弹窗确认标志
     */
    private final static String FLAG_CONFIRM_CHANGE = "flag_confirm_change";
    /**
     * Page-cache key for the operation key that validateIsExcessControl stores before opening the
     * confirmation form; closedCallBack reads it back to re-invoke the same operation.
     */
    private final static String KEY_OPERATE_KEY = "operateKey";
    /**
     * Close-callback id set on the standard-item F7 list; the rows it returns are inserted by
     * insertEntity.
     */
    private final static String CLOSE_CALLBACK_ITEM_F7 = "close_callback_item_f7";

    // 单据状态常量定义
    private static final String DRAFT = "draft";
    /**
     * Label control keys for each bill state. updateBillStatusLabel shows exactly one of them and
     * hides the other seven, using billStatusMap, which maps a billstatus code (or DRAFT) to a
     * pair of the key to show and the keys to hide.
     */
    private static final String TEMP_SAVE = "tempsave";
    private static final String APPROVAL = "approval";
    private static final String SUBMITTED = "submitted";
    private static final String APPROVALED = "approvaled";
    private static final String RESUBMIT = "resubmit";
    private static final String ABANDON = "abandon";
    private static final String UN_APPROVAL = "unapproval";
    // 状态控制配置
    private static final Map<String, Pair<String, List<String>>> billStatusMap = ImmutableMap.<String, Pair<String, List<String>>>builder()
            .put(DRAFT, new Pair<>(DRAFT, Lists.newArrayList(TEMP_SAVE, APPROVAL, SUBMITTED, APPROVALED, RESUBMIT, ABANDON, UN_APPROVAL)))
            .put("A", new Pair<>(TEMP_SAVE, Lists.newArrayList(DRAFT, APPROVAL, SUBMITTED, APPROVALED, RESUBMIT, ABANDON, UN_APPROVAL)))
            .put("B", new Pair<>(SUBMITTED, Lists.newArrayList(DRAFT, TEMP_SAVE, APPROVAL, APPROVALED, RESUBMIT, ABANDON, UN_APPROVAL)))
            .put("D", new Pair<>(APPROVAL, Lists.newArrayList(DRAFT, TEMP_SAVE, SUBMITTED, APPROVALED, RESUBMIT, ABANDON, UN_APPROVAL)))
            .put("C", new Pair<>(APPROVALED, Lists.newArrayList(DRAFT, TEMP_SAVE, APPROVAL, SUBMITTED, RESUBMIT, ABANDON, UN_APPROVAL)))
            .put("G", new Pair<>(RESUBMIT, Lists.newArrayList(DRAFT, TEMP_SAVE, APPROVAL, SUBMITTED, APPROVALED, ABANDON, UN_APPROVAL)))
            .put("E", new Pair<>(UN_APPROVAL, Lists.newArrayList(DRAFT, TEMP_SAVE, APPROVAL, SUBMITTED, APPROVALED, RESUBMIT, ABANDON)))
            .put("F", new Pair<>(ABANDON, Lists.newArrayList(DRAFT, TEMP_SAVE, APPROVAL, SUBMITTED, APPROVALED, RESUBMIT, UN_APPROVAL)))
            .build();

    // 忽略变更的属性定义
    private static final String[] ignoredField = new String[]{"salaryadjrsn", "candsetsalact", "createdate"};
    /**
     * Entry-row fields whose biz-changed flags ignoredDataChanged clears, together with the header
     * fields in ignoredField. Values rewritten by matching, defaults or the preview panel then
     * don't count as unsaved edits when the page closes.
     */
    private static final String[] entityIgnoredField = new String[]{"salarystdv", "salarystdv_id", "stdcoefficientv", "stdscmv", "stdscmv_id", "graderankshow"};

    /**
     * One-shot flag set by setDecInfoByOffer just before it writes salarystructure. The next
     * salarystructure change event consumes it and resets it, so the offer-driven write neither
     * asks for confirmation nor rebuilds detail rows. isOfferSetStdScm does the same for stdscm.
     */
    private boolean isOfferSetStruct = false;
    private boolean isOfferSetStdScm = false;

    /**
     * Moves ApplyBillSetBillTypeParamEdit to the front of the plugin chain after adding it. The
     * filter compares class names ignoring case, so every copy already in the config and the one
     * just added move to index 0, keeping their relative order.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        // 添加前置插件，将属性初始化插件放到第一个
        args.getFormShowParameter().addCustPlugin(ApplyBillSetBillTypeParamEdit.class.getName());
        List<Plugin> plugins = args.getFormShowParameter().getFormConfig().getPlugins();
        List<Plugin> collect = plugins
            .stream()
            .filter(item -> ApplyBillSetBillTypeParamEdit.class.getName().equalsIgnoreCase(item.getClassName()))
            .collect(Collectors.toList());
        plugins.removeAll(collect);
        plugins.addAll(0, collect);
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Routes the F7 lookup of each listed field to beforeF7Select. Controls missing from this form
     * are skipped, not treated as errors. The item-click listener on the advanced toolbar is what
     * lets beforeItemClick intercept the match and calculate buttons.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        List<String> fields = Lists.newArrayList("onbrdinfo","salarystructure","stdscm", "salarygrade", "salaryrank", "standarditem", "empgroup", "salaryadjrsn");
        for (String field : fields) {
            BasedataEdit control = this.getControl(field);
            if (control != null) control.addBeforeF7SelectListener(this);
        }
        addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 初始化预览面板
        this.initPreviewPanel();
        // 设置标签页的标题
        UpdateTabNameHelper.updateTabName(this.getView(), "billno");
    }

    /**
     * Order matters here: setBillId runs before initBillTypeDefaultValue and before any matching,
     * because union keys for rows are built from the bill id. The total label and the status label
     * are refreshed on every bind, so reopened or reloaded bills show current values.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 禁用人员信息面板
        this.getView().setEnable(Boolean.FALSE, new String[]{PERSON_INFO});
        setBillTypeLock();
        // 设置面板可用性
        this.unlockPanelIfCandidateIsNotNull();
        // 设置业务流水二维码
        this.setQrCodeAp();
        this.setButtonVisible();
        // 设置拟定金额合计金额
        this.calTotalAmount();
        // 设置右侧是否显示审批记录
        this.setAuditRecordVisible();
        // 修改状态汉字显示
        this.updateBillStatusLabel();
        this.lockItemEntrySomeColumn(); // 锁定项目列表部分列（币种，频度）
        this.setBillId();
        this.initBillTypeDefaultValue();
        this.applyBillEntryBtnShowOrHide();
    }

    /**
     * From a workflow page, the match and calculate clicks are cancelled and the same operation is
     * invoked again with the permission-skip option from getSkipPermOperateOption. On other pages
     * the click goes ahead unchanged.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        if ("match".equals(evt.getOperationKey())) {
            // 从流程页面打开时，跳过权限检查
            if (CommonHcdmBizHelper.isFromWfPage(this.getView().getFormShowParameter())) {
                evt.setCancel(true);
                final OperateOption option = getSkipPermOperateOption();
                this.getView().invokeOperation("match", option);
            }
        } else if ("calculate".equals(evt.getOperationKey())) {
            if (CommonHcdmBizHelper.isFromWfPage(this.getView().getFormShowParameter())) {
                evt.setCancel(true);
                final OperateOption option = getSkipPermOperateOption();
                this.getView().invokeOperation("calculate", option);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // When checkModifyTime reports true, every check below is skipped; the helper decides on
        // its own whether to cancel the operation.
        if (CommonHcdmBizHelper.checkModifyTime(this.getView(), args)) {
            return;
        }
        FormOperate fo = (FormOperate) args.getSource();
        String operateKey = fo.getOperateKey();
        // SaveAndNew reports its original key, so save-and-new goes through the same checks as the
        // operation it wraps.
        if (fo instanceof SaveAndNew) {
            operateKey = ((SaveAndNew) fo).getOriOperateKey();
        }
        // 工作流校验操作的参数设置
        if ("donothing_wfvalidate".equals(operateKey)) {
            fo.getOption().setVariableValue("isListOperation", Boolean.FALSE.toString());
            if (CommonHcdmBizHelper.isFromWfPage(this.getView().getFormShowParameter())) {
                fo.getOption().setVariableValue("approvewfpageflag",Boolean.TRUE.toString()); // 校验标识设置为工作流场景
            }
        }

        // 提交生效参数处理
        if (SWCStringUtils.equals(operateKey, "submit") || SWCStringUtils.equals(operateKey, "submiteffect")) {
            // The entry confirmation comes first. isNeedShowEntryConfirm returns a message only
            // while the CONFIRM_SUBMITEFFECT option is absent or "0". The callback re-invokes the
            // operation with "1", so that pass skips both this confirmation and the submit-effect
            // confirmation below.
            String entryConfirmMsg = isNeedShowEntryConfirm(operateKey, fo);
            if (!SWCStringUtils.isEmpty(entryConfirmMsg)) {
                args.setCancel(true);
                this.getView().showConfirm(entryConfirmMsg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(SWCStringUtils.equals(operateKey, "submit") ? CALLBACK_SUBMIT_ENTRYCONFIRM:CALLBACK_SUBMITEFFECT_ENTRYCONFIRM));
                return;
            }
            if (SWCStringUtils.equals(operateKey, "submiteffect")) {
                // Submit-effect always asks once. Example: the first click has no option variable,
                // so the default "0" cancels it and shows the dialog; on Yes, confirmCallBack
                // re-invokes with "1" and execution falls through to validation.
                String confirmResult = fo.getOption().getVariableValue(CONFIRM_SUBMITEFFECT, "0");
                if (SWCStringUtils.equals(confirmResult, "0")) {
                    args.setCancel(true);
                    String msg = ResManager.loadKDString("点击确定后将直接生效候选人定薪申请单，是否继续？", "CandidateDecApprovalBillEdit_45", SWC_HCDM_FORM_PLUGIN);
                    this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACK_SUBMITEFFECT));
                    return;
                }
            }
        }

        // 保存、提交前校验并匹配薪酬档案
        if ("save".equals(operateKey) || "saveandnew".equals(operateKey) || "submit".equals(operateKey)
                || "submiteffect".equals(operateKey)) {
            //匹配已经弹窗过，直接跳出这一步
            String confirmMatchFileOption = this.getPageCache().get(CONFIRM_MATCHFILE_OPTION);
            // Set only while a match-file confirmation is pending. When the user says Yes, the
            // re-invoked operation reaches here, removes the key and returns, so validation and
            // matching are not repeated and the operation runs with the file already matched.
            if (!SWCStringUtils.isEmpty(confirmMatchFileOption)) {
                this.getPageCache().remove(CONFIRM_MATCHFILE_OPTION);
                return;
            }
            //校验是否有候选申请人
            if (null == this.getModel().getDataEntity().getDynamicObject("onbrdinfo")) {
                args.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("请填写有效的候选人。", "CandidateDecApprovalBillEdit_0", SWC_HCDM_FORM_PLUGIN));
                return;
            }
            //校验是否有定薪明细信息
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            if (CollectionUtils.isEmpty(entryEntity)) {
                args.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("定薪明细信息不能为空。", "CandidateDecApprovalBillEdit_31", SWC_HCDM_FORM_PLUGIN));
                return;
            }
            // validateIsExcessControl cancels args itself when it returns false, so this method
            // only needs to stop.
            boolean pass = validateIsExcessControl(args);
            if (!pass) {
                return;
            }
            if (SWCStringUtils.equals(operateKey,"save") || SWCStringUtils.equals(operateKey,"saveandnew")) {
                this.getModel().setValue("isdraft", "0"); // 手动保存状态为正式单据
            }
            DynamicObject apply = this.getView().getModel().getDataEntity(true);
            // matchAndSetExistFile works on the full data entity and returns an empty map when
            // nothing needs attention; otherwise the map holds "confirmMsg" (a Yes/No question) or
            // "errorMsg" (a blocking error).
            Map<String, String> msgMap = CandidateSetSalApplyService.matchAndSetExistFile(apply, true, operateKey);
            if (!CollectionUtils.isEmpty(msgMap)) {
                args.setCancel(true);
                String confirmMsg = msgMap.get("confirmMsg");
                if (SWCStringUtils.isNotEmpty(confirmMsg)) {
                    // The operation key is cached before the dialog opens, so that on Yes
                    // confirmCallBack can re-invoke the same operation and the guard above can
                    // skip the repeat validation.
                    this.getPageCache().put(CONFIRM_MATCHFILE_OPTION, operateKey);
                    this.getView().showConfirm(confirmMsg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(CONFIRM_MATCHFILE));
                    return;
                } else {
                    //匹配有错误时
                    String errorMsg = msgMap.get("errorMsg");
                    if (SWCStringUtils.isNotEmpty(errorMsg)) {
                        args.setCancel(true);
                        this.getView().showErrorNotification(errorMsg);
                    }
                }
            }
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        final FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // The switch uses the raw operation key, so a SaveAndNew operation does not reach the
        // "save" branch. The entry toolbar visibility is refreshed after every operation, because
        // saving or submitting can change billstatus.
        switch (operateKey) {
            case "save":
                OperationResult operationResult = args.getOperationResult();
                // beforeDoOperation sets isdraft to "0" before a manual save, so a failed save has
                // to restore the stored draft flag, or the form would show a non-draft state that
                // was never saved.
                if (operationResult != null && !operationResult.isSuccess()) {
                    // 保存失败重置草稿的状态
                    this.resetDraftStatus();
                }
                this.getView().updateView();
                break;
            case "newentry":
                this.getView().updateView();
                break;
            case "match":
                doMatchOperation(args);
                break;
            case "calculate":
                doCalculateOperation(args);
                break;
            case "refreshonbrd":
                // 刷新成功后静默重算所有项目行
                OperationResult refreshResult = args.getOperationResult();
                if (refreshResult != null && refreshResult.isSuccess()) {
                    this.silentCalculateAll();
                }
                break;
            case "submit":
            case "submiteffect":
                this.getView().updateView();
                break;
        }

        // 工具栏按钮显示隐藏控制
        applyBillEntryBtnShowOrHide();

    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs args) {
        super.beforePropertyChanged(args);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // Each field has one handler. Amount-related fields rerun only the calculate step for
        // their row and then refresh the total label.
        String name = args.getProperty().getName();
        switch (name) {
            case "billtype":
                onBillTypeChange();
                break;
            case "org":
                showOrgConfirm(args);
                break;
            case "country":
                showCountryConfirm(args);
                break;
            case "onbrdinfo":
                showCandidateConfirm(args);
                break;
            case "stdscm":
                stdScmChangeConfirm(args);
                break;
            case "salarystructure":
                salaryStructureChangeConfirm(args);
                break;
            case "manageadminorg":
                setEscrowStaff();
                break;
            case "deceffectdate":
                setItemStartDate(args);
                break;
            case "standarditem":
                onStandardItemChanged(args);
                break;
            case "salarygrade":
                onSalaryGradeChanged(args);
                break;
            case "salaryrank":
                onSalaryRankChanged(args);
                break;
            case "stdmiddlevalue":
            case "intervalmax":
            case "intervalmin":
            case "amount":
            case "currency":
                recalculateItems(args);
                this.calTotalAmount();
                break;
            case "escrowstaff":
                setManageAdminOrg(args);
                break;
            case "startdate":
                onStartDateChanged(args);
                break;
        }
    }

    /**
     * Clearing the start date does nothing. A new date clears the outputs of the match,
     * recalculation and calculate steps for that row, then reruns only match and calculate.
     * ERROR_012, ERROR_013 and ERROR_014 have their priority lowered, and a row whose match
     * reports ERROR_009 is deleted.
     */
    private void onStartDateChanged(PropertyChangedArgs args) {
        ChangeData changeSet = args.getChangeSet()[0];
        final Object newValue = changeSet.getNewValue();
        if (newValue == null) {
            return;
        }

        final int rowIndex = changeSet.getRowIndex();
        final List<Integer> rows = Collections.singletonList(rowIndex);
        final List<String> clearFields = new DecAdjFieldManager()
            .outputsOf(AdjStep.THREE_MATCH, AdjStep.FOUR_RECALC_AMOUNT, AdjStep.FIVE_CALCULATE)
            .toList();

        clearEntryFields(clearFields, rows);
        executeSteps(rows, EnumSet.of(AdjStep.THREE_MATCH, AdjStep.FIVE_CALCULATE),
            new AdjAutoExecuteContext.Builder()
                .setValueOnError(true)
                .showSuccessMessage(false)
                .showErrorMessage(true)
                .ignoreErrorMessages(ImmutableSet.of(
                    PersonAdjBizMsg.ERROR_013,
                    PersonAdjBizMsg.ERROR_012,
                    PersonAdjBizMsg.ERROR_014))
                .changeSourceField("startdate")
                .deleteEmptyItemRow(true)
                .operateName(ResManager.loadKDString("匹配", "ApplyBillEdit_19",
                    SWC_HCDM_FORM_PLUGIN))
                .build());
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        IPageCache pageCache = this.getPageCache();
        MessageBoxResult result = evt.getResult();
        // Each case answers one dialog opened by a property handler or by beforeDoOperation. Yes
        // applies the change; any other answer restores the previous value from the page cache, or
        // drops the pending flag.
        switch (callBackId) {
            case CHANGE_ORG:
                // Confirming an org change clears structure, scheme, detail rows and the
                // adjustment reason. Declining restores the org from "oldorgdy"; org has no
                // new-value cache entry.
                if (MessageBoxResult.Yes.equals(result)) {
                    this.cleanSalaryStructureAndRelatedField();
                    // 重置薪酬调整原因
                    setSalaryAdjType(null);
                } else {
                    this.setOldValue("oldorgdy", "", "org");
                }
                break;
            case CHANGE_COUNTRY:
                if (MessageBoxResult.Yes.equals(result)) {
                    this.cleanSalaryStructureAndRelatedField();
                } else {
                    this.setOldValue("oldcountrydy", "", "country");
                }
                break;
            case CHANGE_CANDIDATE:
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    String newOnBrdInfoDyStr = pageCache.get("newcandidate");
                    String oldOnBrdInfoDyStr = pageCache.get("oldcandidate");
                    pageCache.remove("oldcandidate");
                    pageCache.remove("newcandidate");
                    // Both objects were serialized by showCandidateConfirm. Passing the old record
                    // tells setCandidateDecInfoAfterSelectCandidate to clear the previous bill
                    // data before it loads the new candidate.
                    DynamicObject newOnBrdInfoDy = (DynamicObject) SerializationUtils.deSerializeFromBase64(newOnBrdInfoDyStr);
                    DynamicObject oldOnBrdInfoDy = (DynamicObject) SerializationUtils.deSerializeFromBase64(oldOnBrdInfoDyStr);
                    this.setCandidateDecInfoAfterSelectCandidate(oldOnBrdInfoDy, newOnBrdInfoDy);
                } else {
                    this.setOldValue("oldcandidate", "newcandidate", "onbrdinfo");
                }
                break;
            case CHANGE_SALARYSTRUCTURE:
                if (MessageBoxResult.Yes.equals(result)) {
                    String newSalaryStructureStr = pageCache.get("newSalaryStructure");
                    pageCache.remove("newSalaryStructure");
                    pageCache.remove("oldSalaryStructure");
                    DynamicObject newSalaryStructureDy = (DynamicObject) SerializationUtils.deSerializeFromBase64(newSalaryStructureStr);
                    // The accepted structure is written directly to the data entity inside an init
                    // block, so salaryStructureChangeConfirm is not re-entered. The structure's scheme
                    // follows, and setDecDetailInfo then rebuilds all detail rows for the new structure.
                    this.getModel().beginInit();
                    this.getModel().getDataEntity().set("salarystructure", newSalaryStructureDy);
                    this.getModel().endInit();
                    this.setStdScmBySalStructure(newSalaryStructureDy);
                    setDecDetailInfo();
                    this.getView().updateView();
                } else {
                    // Declining restores the old structure from the cache. Wrapping the write in
                    // an init block keeps the restore from reopening the confirmation.
                    this.getModel().beginInit();
                    this.setOldValue("oldSalaryStructure", "newSalaryStructure", "salarystructure");
                    this.getModel().endInit();
                }
                break;
            case CHANGE_STDSCM:
                if (MessageBoxResult.Yes.equals(result)) {
                    String newStdScmStr = pageCache.get("newStdScm");
                    pageCache.remove("newStdScm");
                    pageCache.remove("oldStdScm");
                    // Same pattern as the structure case, but a new scheme only rebuilds the
                    // detail rows; it does not refresh the whole view.
                    DynamicObject newDy = (DynamicObject) SerializationUtils.deSerializeFromBase64(newStdScmStr);
                    this.getModel().beginInit();
                    this.getModel().getDataEntity().set("stdscm", newDy);
                    this.getModel().endInit();
                    setDecDetailInfo();
                } else {
                    this.getModel().beginInit();
                    this.setOldValue("oldStdScm", "newStdScm", "stdscm");
                    this.getModel().endInit();
                }
                break;
            case CONFIRM_MATCHFILE:
                if (MessageBoxResult.Yes.equals(result)) {
                    // The cached operation key is still present when the operation is re-invoked,
                    // which is what makes beforeDoOperation skip validation on that pass.
                    final OperateOption operateOption = OperateOption.create();
                    // the questions before the match were answered already
                    operateOption.setVariableValue(CONFIRM_SUBMITEFFECT, "1");
                    this.getView().invokeOperation(this.getPageCache().get(CONFIRM_MATCHFILE_OPTION), operateOption);
                } else {
                    pageCache.remove(CONFIRM_MATCHFILE_OPTION);
                }
                break;
            case CALLBACK_SUBMITEFFECT:
                if (MessageBoxResult.Yes.equals(result)) {
                    final OperateOption operateOption = OperateOption.create();
                    // The confirmation is stored both in the operation option (read by
                    // beforeDoOperation) and in the page cache (read by closedCallBack). If the
                    // excess-standard form interrupts this submit, the re-invocation from
                    // closedCallBack can carry the confirmation forward.
                    operateOption.setVariableValue(CONFIRM_SUBMITEFFECT, "1");
                    pageCache.put(CONFIRM_SUBMITEFFECT, "1");
                    this.getView().invokeOperation("submiteffect", operateOption);
                } else {
                    pageCache.remove(CONFIRM_SUBMITEFFECT);
                }
                break;
            case CALLBACK_SUBMIT_ENTRYCONFIRM:
            case CALLBACK_SUBMITEFFECT_ENTRYCONFIRM:
                if (MessageBoxResult.Yes.equals(result)) {
                    pageCache.put(CONFIRM_SUBMITEFFECT, "1");
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue(CONFIRM_SUBMITEFFECT, "1");
                    this.getView().invokeOperation(callBackId.equals(CALLBACK_SUBMIT_ENTRYCONFIRM) ? "submit" : "submiteffect",operateOption);
                } else {
                    pageCache.remove(CONFIRM_SUBMITEFFECT);
                }
                break;

        }
    }

    /**
     * Dispatches to one filter builder per F7 field registered in registerListener; any other
     * field opens its lookup unfiltered by this plugin.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        final String fieldKey = evt.getProperty().getName();
        switch (fieldKey) {
            case "onbrdinfo":
                addOnBrdF7Filter(evt);
                break;
            case "stdscm":
                addSalaryStdscmF7Filter(evt);
                break;
            case "salarystructure":
                addSalaryStructureF7Filter(evt);
                break;
            case "salarygrade":
            case "salaryrank":
                // 设置薪等薪档的过滤条件
                addSalaryGradeOrSalaryRankF7Filter(evt, fieldKey);
                break;
            case "standarditem":
                addStandardItemF7Filter(evt);
                break;
            case "empgroup":
                addEmpGroupF7Filter(evt);
                break;
            case "salaryadjrsn":
                beforeF7SelectSalaryAdjRsn(evt);
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        switch (actionId) {
            case CALLBACKID_NOEXCESSCONTROL:
                // 返回值不为boolean类型的值不做后续处理
                if (returnData instanceof Boolean) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue(FLAG_CONFIRM_CHANGE, Boolean.TRUE.toString());
                    IPageCache pageCache = getPageCache();
                    operateOption.setVariableValue("confirm_submiteffect", pageCache.get("confirm_submiteffect"));
                    pageCache.remove("confirm_submiteffect");
                    String operateKey = this.getView().getPageCache().get(KEY_OPERATE_KEY);
                    this.getView().invokeOperation(operateKey, operateOption);
                }
                break;
            case CLOSE_CALLBACK_ITEM_F7:
                // Rows selected in the standard-item F7 opened by addStandardItemF7Filter;
                // insertEntity matches them and writes them starting at the current row.
                if (returnData instanceof ListSelectedRowCollection) {
                    insertEntity((ListSelectedRowCollection)returnData);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs args) {
        // New rows get dates only when the bill effective date is set. Start takes that date and
        // end takes the helper's maximum end date; without an effective date, both stay empty.
        Date decEffectDate = this.getModel().getDataEntity().getDate("deceffectdate");
        if (Objects.nonNull(decEffectDate)) {
            RowDataEntity[] rowDataEntities = args.getRowDataEntities();
            for (RowDataEntity rowDataEntity : rowDataEntities) {
                int rowIndex = rowDataEntity.getRowIndex();
                this.getModel().setValue("startdate", decEffectDate, rowIndex);
                this.getModel().setValue("enddate", CandidateDecApprovalBillServiceHelper.getMaxBsled(), rowIndex);
            }
        }
    }

    /**
     * Deleting rows changes the per-currency totals, so the label is rebuilt from the remaining
     * rows.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs args) {
        this.calTotalAmount();
    }

    /**
     * 匹配按钮操作
     *
     * @param args
     */
    private void doMatchOperation(final AfterDoOperationEventArgs args) {
        // Matching runs only when decDetailsEmpty returns true, meaning org, country, structure,
        // scheme and at least one row are present and the operation itself did not fail.
        if (this.decDetailsEmpty(args)) {
            this.matchStdInfo();
            // 刷新视图
            this.getView().updateView();
        }
    }

    /**
     * 计算按钮操作
     *
     * @param args
     */
    private void doCalculateOperation(final AfterDoOperationEventArgs args) {
        // Same preconditions as matching; calculation acts on the selected rows, or on all rows
        // when none are selected.
        if (this.decDetailsEmpty(args)) {
            this.calculate();
            // 刷新视图
            this.getView().updateView();
        }
    }

    /**
     * 计算项目表格的选中行，未选中时计算所有行
     */
    private void calculate() {
        // Returns quietly on an empty grid; decDetailsEmpty has already reported that case to the
        // user when this is reached from the calculate button.
        if (CollectionUtils.isEmpty((this.getModel().getDataEntity(true)).getDynamicObjectCollection("entryentity"))) {
            return;
        }
        final int[] decDetailsDysIndex = this.getDecDetailsDysIndex();
        this.calculate(decDetailsDysIndex);
    }

    /**
     * 静默计算所有项目行（无错误提示）
     */
    private void silentCalculateAll() {
        // Used after the onboarding data is refreshed. It recalculates every row by index with
        // messages suppressed, so a refresh does not pop up validation tips.
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }
        int[] allRows = IntStream.range(0, entryEntity.size()).toArray();
        this.calculate(allRows, false/* 静默模式 */);
    }

    /**
     * 计算项目的主逻辑
     *
     * @param decDetailsDysIndex 需要计算的项目行
     */
    private boolean calculate(final int[] decDetailsDysIndex) {
        return this.calculate(decDetailsDysIndex, true /* 默认显示错误 */);
    }

    /**
     * 计算项目的主逻辑
     *
     * @param decDetailsDysIndex 需要计算的项目行
     * @param showError 是否显示错误提示
     */
    private boolean calculate(final int[] decDetailsDysIndex, boolean showError) {
        // Gets calculation inputs only for the listed fields of the chosen rows, then writes back
        // salarypercent, salaryseeprate and overstandardtype. Results are looked up by union key
        // (bill id, scheme source version id, item id), and a row with no result is left
        // untouched. With showError true, the return value is always false, because
        // getAndShowErrorMsg always returns false; silent mode returns true.
        final String opName = ResManager.loadKDString("计算", "ApplyBillEdit_12", SWC_HCDM_FORM_PLUGIN);
        final Set<String> fileds = ImmutableSet.of("amount", "currency", "currency.amtprecision",
            "stdcurrency", "stdcurrency.amtprecision", "stdmiddlevalue", "intervalmin",
            "intervalmax", "salarystdv", "standarditem", "graderankrange", "excesscontrol",
            "stdcoefficientv", "coefficientvalue", "matchtype", "matchstrategy",
            "isusesalaryrank","stdscmv");
        // 传入单据和单据体行号数组，获取计算所需要的数据
        final Map<String, Map<String, Object>> matchParams = CandidateDecApprovalBillServiceHelper.getMatchParams(Lists.newArrayList(this.getModel().getDataEntity(true)), decDetailsDysIndex, fileds);

        // These fields go into the common parameters as user-filled fields for the helper's
        // calculation.
        final Set<String> userFilledFieldsSet = Sets.newHashSet("issend", "amount", "salarygrade", "salaryrank");
        final Map<String, Object> commonParams = CandidateDecApprovalBillServiceHelper.getCommonParams(opName, userFilledFieldsSet);
        final Map<String, Map<String, Object>> result = CandidateDecApprovalBillServiceHelper.calculate(Lists.newArrayList(this.getModel().getDataEntity(true)), matchParams, commonParams);
        final DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // Two rows with the same standard item produce the same union key, so both receive the
        // same result map.
        final long stdScmId = this.getModel().getDataEntity().getLong("stdscm.sourcevid");
        final long billId = this.getModel().getDataEntity().getLong("id");
        final IDataModel model = this.getModel();
        model.beginInit();
        for (final int index : decDetailsDysIndex) {
            final DynamicObject dynamicObject = (DynamicObject)entryEntity.get(index);
            final Long itemId = dynamicObject.getLong("standarditem.id");
            final String unionKey = CandidateDecApprovalBillServiceHelper.getUnionKey(billId, stdScmId, itemId);
            final Map<String, Object> map = result.get(unionKey);
            if (null != map) {
                this.getModel().setValue("salarypercent", map.get("salarypercent"), index);
                this.getModel().setValue("salaryseeprate", map.get("salaryseeprate"), index);
                this.getModel().setValue("overstandardtype", map.get("overstandardtype"), index);
                this.getView().updateView("overstandardtype", index);
                this.getView().updateView("salaryseeprate", index);
                this.getView().updateView("salarypercent", index);
            }
        }
        model.endInit();
        // Refreshes the entry cache after the init block, so values written under beginInit reach
        // the cache and the grid.
        this.getModel().updateEntryCache(entryEntity);
        this.getView().updateView("entryentity");
        this.getView().updateView();
        // Only return result and show error message when showError is true
        if (showError) {
            return this.getAndShowErrorMsg(result, commonParams);
        }
        return true;
    }

    /**
     * 匹配标准表进行操作
     */
    private boolean matchStdInfo() {
        int[] decDetailsDysIndex = getDecDetailsDysIndex();
        return matchStdInfo(decDetailsDysIndex);
    }

    /**
     * Builds match parameters for the given rows with no extra field list. matchStdInfo fills
     * matchResult in place, and setMatchResult then writes the results back. The method always
     * returns false, because it ends with getAndShowErrorMsg.
     */
    private boolean matchStdInfo(int[] rows) {
        DynamicObject billDy = getModel().getDataEntity(true);
        String opName = ResManager.loadKDString("匹配", "ApplyBillEdit_19", SWC_HCDM_FORM_PLUGIN);
        Map<String, Map<String, Object>> matchResult = CandidateDecApprovalBillServiceHelper.getMatchParams(Lists.newArrayList(billDy),rows,new HashSet<>());
        Map<String, Object> commonParam = CandidateDecApprovalBillServiceHelper.getCommonParams(opName, Sets.newHashSet("issend"));
        CandidateDecApprovalBillServiceHelper.matchStdInfo(Lists.newArrayList(billDy), matchResult, commonParam);
        this.setMatchResult(billDy, rows, matchResult, commonParam);
        return this.getAndShowErrorMsg(matchResult, commonParam);
    }

    /**
     * 匹配完成后为之设置值给单据
     *
     * @param billDy Dynamic Object
     * @param decDetailsDysIndex 匹配的项目行
     * @param matchResult 匹配后获取的map
     * @param commonParam 通用参数
     */
    private void setMatchResult(final DynamicObject billDy, final int[] decDetailsDysIndex, final Map<String, Map<String, Object>> matchResult, final Map<String, Object> commonParam) {
        // A row with an ERROR-level message keeps its current values. A row whose errors include
        // ERROR_009 is queued and deleted after the loop. Other rows get their matched values,
        // except for fields that setEntryFiledValue protects.
        if (CollectionUtils.isEmpty((Map) matchResult)) {
            return;
        }
        DynamicObjectCollection dys = billDy.getDynamicObjectCollection("entryentity");
        List<Integer> deleteList = new ArrayList<Integer>(10);
        final long stdScmId = billDy.getLong("stdscm.sourcevid");
        long billId = billDy.getLong("id");
        IDataModel model = this.getModel();
        EntityType entityType = (EntityType) model.getDataEntityType().getAllEntities().get("entryentity");
        Set<String> allEntryFiledSet = entityType.getFields().keySet();
        DataEntityPropertyCollection properties = entityType.getProperties();
        // 遍历选择适用设置值
        for (int index : decDetailsDysIndex) {
            DynamicObject decItemDy = (DynamicObject) dys.get(index);
            long itemId = decItemDy.getLong("standarditem.id");
            // Rows without a standard item have no union key to match on, so they are skipped.
            if (null == decItemDy.get("standarditem")) {
                continue;
            }
            String unionKey = CandidateDecApprovalBillServiceHelper.getUnionKey(billId, stdScmId, itemId);
            Map<String, Object> dataMap = matchResult.get(unionKey);
            boolean hasLevelError = getErrLevel(deleteList, index, dataMap);
            if (hasLevelError) { //有错误的话字段不更新
                continue;
            }
            // 副本Field，用于不同的参数
            Set<String> fieldSet = new HashSet<>(allEntryFiledSet);
            // 取出老的值不做变化处理
            Map<String, Object> oldDataMap = CandidateDecApprovalBillServiceHelper.getDynamicObjectDataMap(decItemDy, fieldSet, properties);
            model.beginInit();
            setEntryFiledValue(dataMap, oldDataMap, fieldSet, properties, index);
            model.endInit();
        }
        if (!CollectionUtils.isEmpty(deleteList)) {
            // Indexes are collected in loop order and then sorted ascending before one batch
            // delete, so the deletion does not depend on the order rows were visited.
            int[] delIndexArr = deleteList.stream().mapToInt(index -> index).sorted().toArray();
            this.getModel().deleteEntryRows("entryentity", delIndexArr);
        }
        this.getView().updateView("entryentity");
        this.getView().updateView();
    }

    /**
     * 金额相关字段变化时重新计算计算项字段
     *
     * @param args 数据改变参数
     */
    private void recalculateItems(PropertyChangedArgs args) {
        // This reruns only the calculate step for the changed row and writes
        // back three result fields. Errors are shown only when the new value is non-null, so
        // clearing an amount is silent. The changed field is passed as the trigger, and amount
        // counts as user-filled.
        final ChangeData[] changeData = args.getChangeSet();
        final int rowIndex = changeData[0].getRowIndex();
        final Object newValue = changeData[0].getNewValue();
        final String fieldName = args.getProperty().getName();
        executeSteps(Collections.singletonList(rowIndex),
        EnumSet.of(AdjStep.FIVE_CALCULATE),
        new AdjAutoExecuteContext.Builder()
            .setValueOnError(true)
            .ignoreErrorMessages(ImmutableSet.of(
                PersonAdjBizMsg.ERROR_013,
                PersonAdjBizMsg.ERROR_012,
                PersonAdjBizMsg.ERROR_014))
            .changeSourceField(fieldName)
            .showSuccessMessage(false)
            .showErrorMessage(newValue != null)
            .triggerField(fieldName)
            .updateFields(ImmutableSet.of(
                "overstandardtype",
                "salarypercent",
                "salaryseeprate"))
            .userFilledFields(ImmutableSet.of("amount"))
            .build());
    }

    /**
     * 薪酬体系变更确认
     *
     * @param args
     */
    private void stdScmChangeConfirm(PropertyChangedArgs args) {
        // An offer-driven write consumes the one-shot flag and does nothing else.
        if (isOfferSetStdScm) {
            this.isOfferSetStdScm = false;
            return;
        }
        final ChangeData[] changeData = args.getChangeSet();
        final DynamicObject oldDy = (DynamicObject) changeData[0].getOldValue();
        final DynamicObject newDy = (DynamicObject) changeData[0].getNewValue();
        // Confirmation is needed only when a previous scheme existed and the bill already holds
        // salary detail; otherwise the new scheme fills an empty structure and rebuilds the rows
        // at once. Both values are cached because the dialog answer arrives later in
        // confirmCallBack.
        if (Objects.nonNull(oldDy) && CandidateDecApprovalBillServiceHelper.isHasDecInfo(this.getModel().getDataEntity(true), true)) {
            final String msg = ResManager.loadKDString("修改薪酬体系，以下存在关联关系的数据将被清空。\r\n定薪明细信息：列表中所有定薪人员定薪数据。", "CandidateDecApprovalBillEdit_41", SWC_HCDM_FORM_PLUGIN, new Object[0]);
            this.getPageCache().remove("oldStdScm");
            this.getPageCache().remove("newStdScm");
            this.getPageCache().put("oldStdScm", SerializationUtils.serializeToBase64((Object) oldDy));
            this.getPageCache().put("newStdScm", SerializationUtils.serializeToBase64((Object) newDy));
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("changestdscm", this));
        } else {
            this.setSalStructureByStdScm(newDy);
            this.setDecDetailInfo();
        }
    }

    /**
     * 薪酬结构
     *
     * @param args
     */
    private void salaryStructureChangeConfirm(PropertyChangedArgs args) {
        // Mirrors stdScmChangeConfirm. With no previous structure, or no salary detail, the new
        // structure picks a scheme through setStdScmBySalStructure and rebuilds the rows without
        // asking.
        if (isOfferSetStruct) {
            this.isOfferSetStruct = false;
            return;
        }
        final ChangeData[] changeData = args.getChangeSet();
        final DynamicObject oldDy = (DynamicObject) changeData[0].getOldValue();
        final DynamicObject newDy = (DynamicObject) changeData[0].getNewValue();
        if (Objects.nonNull(oldDy) && CandidateDecApprovalBillServiceHelper.isHasDecInfo(this.getModel().getDataEntity(true), false)) {
            final String msg = ResManager.loadKDString("修改薪酬结构，以下存在关联关系的数据将被清空。\r\n定薪明细信息：列表中所有定薪人员定薪数据。", "CandidateDecApprovalBillEdit_26", SWC_HCDM_FORM_PLUGIN, new Object[0]);
            this.getPageCache().remove("oldSalaryStructure");
            this.getPageCache().remove("newSalaryStructure");
            this.getPageCache().put("oldSalaryStructure", SerializationUtils.serializeToBase64((Object) oldDy));
            this.getPageCache().put("newSalaryStructure", SerializationUtils.serializeToBase64((Object) newDy));
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CHANGE_SALARYSTRUCTURE, this));
        } else {
            this.setStdScmBySalStructure(newDy);
            this.setDecDetailInfo();
        }
    }

    /**
     * 管理组织
     *
     * @param args
     */
    private void showOrgConfirm(final PropertyChangedArgs args) {
        // Re-selecting the same org id does nothing. A first selection (no old value) also does
        // nothing here. Only a real change opens the confirm dialog, and only the old value is
        // cached for restoring.
        final ChangeData[] changeData = args.getChangeSet();
        final DynamicObject oldDy = (DynamicObject)changeData[0].getOldValue();
        final DynamicObject newDy = (DynamicObject)changeData[0].getNewValue();
        if (Objects.nonNull(oldDy) && Objects.nonNull(newDy) && oldDy.getLong("id") == newDy.getLong("id")) {
            return;
        }
        if (Objects.nonNull(oldDy)) {
            final String msg = ResManager.loadKDString("修改薪酬管理组织，将清除单据信息，确定修改？", "CandidateDecApprovalBillEdit_24", SWC_HCDM_FORM_PLUGIN, new Object[0]);
            this.getPageCache().remove("oldorgdy");
            this.getPageCache().put("oldorgdy", SerializationUtils.serializeToBase64((Object)oldDy));
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("changeorg", this));
        }
    }

    /**
     * 薪酬管理属地
     *
     * @param args
     */
    private void showCountryConfirm(final PropertyChangedArgs args) {
        // Any change of a previously set country, including clearing it, asks for confirmation.
        // The first selection passes through.
        final ChangeData[] changeData = args.getChangeSet();
        final DynamicObject oldDy = (DynamicObject)changeData[0].getOldValue();
        if (Objects.nonNull(oldDy)) {
            final String msg = ResManager.loadKDString("修改或删除薪酬管理属地，将清除单据信息，确定修改？", "CandidateDecApprovalBillEdit_25", SWC_HCDM_FORM_PLUGIN, new Object[0]);
            this.getPageCache().remove("oldcountrydy");
            this.getPageCache().put("oldcountrydy", SerializationUtils.serializeToBase64((Object)oldDy));
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("changecountry", this));
        }
    }

    /**
     * 薪酬结构为空时，根据薪酬体系带出有权限的薪酬结构
     *
     * @param stdScmDy 薪酬体系
     */
    private void setSalStructureByStdScm(DynamicObject stdScmDy) {
        // Acts only when no structure is set yet and a scheme was chosen. Of the structures linked
        // to the scheme, only the ones the user has permission for count. With exactly one, it is
        // written; with none, a tip is shown; with several, salarystructure is written as null so
        // the user chooses. Example: a scheme linked to three structures, two of them permitted,
        // leaves the field empty.
        final Long existSalStructureId = this.getModel().getDataEntity().getLong("salarystructure.id");
        if ((long) existSalStructureId == 0 && stdScmDy != null) {
            Set<Long> salaryStructureIds = CandidateDecApprovalBillServiceHelper.getSalStructureIdsFromStdScmDy(stdScmDy);
            DynamicObject salaryStructure = null;
            Set<Long> hasPermSalStructureIds = Sets.newHashSetWithExpectedSize(16);
            if (!CollectionUtils.isEmpty(salaryStructureIds)) {
                DynamicObject[] salaryStructureDys = CandidateDecApprovalBillServiceHelper.queryHasPermSalStructures(salaryStructureIds, getCheckRightAppId("0VO5EV13=I9W"));
                if (salaryStructureDys == null || salaryStructureDys.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("数据不可用或没有薪酬结构的数据权限。", "CandidateDecApprovalBillEdit_43", SWC_HCDM_FORM_PLUGIN, new Object[0]));
                } else if (salaryStructureDys.length == 1) {
                    salaryStructure = salaryStructureDys[0];
                    hasPermSalStructureIds.add(salaryStructure.getLong("id"));
                } else {
                    Arrays.stream(salaryStructureDys).forEach(obj -> hasPermSalStructureIds.add(obj.getLong("id")));
                }
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("薪酬体系没有对应组织的薪酬结构与之匹配，请重新选择薪酬体系。", "CandidateDecApprovalBillEdit_42", SWC_HCDM_FORM_PLUGIN, new Object[0]));
            }
            this.getModel().beginInit();
            this.getModel().setValue("salarystructure", (Object) salaryStructure);
            this.getModel().endInit();
            this.getView().updateView("salarystructure");
        }
    }

    /**
     * A null structure leaves the scheme alone. Otherwise the scheme is replaced, possibly with
     * null, and an error is shown when no scheme was found.
     */
    private void setStdScmBySalStructure(DynamicObject newDy) {
        if (Objects.isNull(newDy)) {
            return;
        }
        DynamicObject stdScmDy = this.getStdScm(newDy);
        this.getModel().beginInit();
        this.getModel().setValue("stdscm", (Object)stdScmDy);
        this.getModel().endInit();
        this.getView().updateView("stdscm");
        if (Objects.isNull(stdScmDy)) {
            this.getView().showErrorNotification(ResManager.loadKDString("薪酬结构所属薪酬管理组织没有可用的薪酬体系，请重新选择。", "CandidateDecApprovalBillEdit_18", SWC_HCDM_FORM_PLUGIN, new Object[0]));
        }
    }

    private DynamicObject getStdScm(final DynamicObject newDy) {
        // The query returns schemes grouped by structure id; only the group for this structure is
        // considered.
        final Map<Long, List<DynamicObject>> results = SalaryStandardScmHelper.queryStdScmMapByStructureIds(Sets.newHashSet(Long.valueOf(newDy.getLong("id"))));
        if (!CollectionUtils.isEmpty(results) && results.containsKey(newDy.getLong("id"))) {
            return this.getStdScm(results.get(newDy.getLong("id")));
        }
        return null;
    }

    /**
     * A single candidate is taken as is. With several, the bill needs an org, and the first scheme
     * whose createorg equals that org is chosen. Example: schemes created by orgs 10 and 20 on a
     * bill for org 20 pick the second; on a bill for org 30, the result is null.
     */
    private DynamicObject getStdScm(final List<DynamicObject> list) {
        if (CollectionUtils.isEmpty((Collection)list)) {
            return null;
        }
        if (list.size() == 1) {
            return list.get(0);
        }
        if (null == this.getModel().getDataEntity().get("org")) {
            return null;
        }
        for (final DynamicObject stdScmDy : list) {
            if (stdScmDy.getLong("createorg.id") == this.getModel().getDataEntity().getLong("org.id")) {
                return stdScmDy;
            }
        }
        return null;
    }

    /**
     * 从缓存中恢复旧的数据
     *
     * @param oldValueCacheKey 老值key
     * @param newValueCacheKey 新值key
     * @param field 修改的字段
     */
    private void setOldValue(String oldValueCacheKey, String newValueCacheKey, String field) {
        // Without a cached old value, nothing is restored and the new value stays. After
        // restoring, both cache keys are removed, so a later change starts clean.
        String oldDyStr = this.getPageCache().get(oldValueCacheKey);
        if (Strings.isNullOrEmpty(oldDyStr)) {
            return;
        }
        DynamicObject oldDy = (DynamicObject) SerializationUtils.deSerializeFromBase64(oldDyStr);
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        this.getModel().setValue(field, oldDy);
        model.endInit();
        this.getPageCache().remove(oldValueCacheKey);
        this.getPageCache().remove(newValueCacheKey);
        this.getView().updateView(field);
    }

    /**
     * 判断候选人是否变化
     *
     * @param args 值更改事件信息对象
     */
    private void showCandidateConfirm(final PropertyChangedArgs args) {
        // The "setcandidatenullandstop" flag marks a candidate field cleared programmatically; the
        // flag is consumed here. A first selection loads the candidate directly; replacing an
        // existing candidate waits for confirmation.
        final ChangeData[] changeData = args.getChangeSet();
        final DynamicObject oldOnBrdInfoDy = (DynamicObject) changeData[0].getOldValue();
        final DynamicObject newOnBrdInfoDy = (DynamicObject) changeData[0].getNewValue();
        String setCandidateNullAndStop = this.getPageCache().get("setcandidatenullandstop");
        // just set candidate null
        if ("1".equals(setCandidateNullAndStop)) {
            this.getPageCache().remove("setcandidatenullandstop");
            return;
        }
        if (Objects.isNull(oldOnBrdInfoDy)) {
            this.setCandidateDecInfoAfterSelectCandidate(null, newOnBrdInfoDy);
            this.unlockPanelIfCandidateIsNotNull();
        } else {
            final String msg = ResManager.loadKDString("更改候选人，会清空“人员信息”和“定薪信息”面板的所有信息，是否继续？", "CandidateDecApprovalBillEdit_23", SWC_HCDM_FORM_PLUGIN, new Object[0]);
            this.getPageCache().remove("oldcandidate");
            this.getPageCache().remove("newcandidate");
            this.getPageCache().put("oldcandidate", SerializationUtils.serializeToBase64((Object) oldOnBrdInfoDy));
            this.getPageCache().put("newcandidate", SerializationUtils.serializeToBase64((Object) newOnBrdInfoDy));
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CHANGE_CANDIDATE, this));
        }
    }

    /**
     * Only onboarding records with enrollstatus "2" or "3" are listed. The admin-org filter from
     * the permission check replaces the list filter only when the check returns a set; a null
     * result adds no org filter.
     */
    private void addOnBrdF7Filter(BeforeF7SelectEvent evt) {
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        //设置弹出的列表界面的标题
        showParameter.setCaption(ResManager.loadKDString("添加定薪人员", "CandidateDecApprovalBillEdit_36", SWC_HCDM_FORM_PLUGIN, new Object[0]));
        evt.addCustomQFilter(new QFilter("enrollstatus", "in", Lists.newArrayList("2","3")));

        final Set<Long> adminOrgSet = SWCPermissionServiceHelper.getAdminOrgSetByPermItem(getCheckRightAppId("0VO5EV13=I9W"), "hcdm_canddecapprbill", "47156aff000000ac", "adminorg");
        if (null != adminOrgSet) {
            final QFilter depFilter = new QFilter("ba_po_adminorg.boid", "in", adminOrgSet);
            showParameter.getListFilterParameter().setFilter(depFilter);
        }
    }

    /**
     * 选择入职信息单据后设置相应的值
     *
     * @param oldOnBrdBillDy
     * @param newOnBrdBillDy 入职信息单据
     */
    private void setCandidateDecInfoAfterSelectCandidate(DynamicObject oldOnBrdBillDy, DynamicObject newOnBrdBillDy) {
        // A null new record clears the whole bill. A candidate who already has a bill is rejected:
        // the field is cleared under the stop flag and an error is shown. Otherwise person data,
        // offer template, assignment ids and escrow state are filled in that order.
        if (Objects.nonNull(newOnBrdBillDy)) {
            long candidateId = newOnBrdBillDy.getLong("candidate.id");
            if (CandidateSetSalApplyHelper.checkExistedCandSetSalaryAppl(candidateId)) {
                this.getModel().beginInit();
                this.getPageCache().put("setcandidatenullandstop", "1");
                this.getModel().getDataEntity().set("onbrdinfo", null);
                this.getModel().endInit();
                this.getView().updateView("onbrdinfo");
                this.getPageCache().remove("setcandidatenullandstop");
                this.getView().showErrorNotification(ResManager.loadKDString("候选人定薪申请单已存在，无法再次创建。", "CandidateDecApprovalBillEdit_22", SWC_HCDM_FORM_PLUGIN, new Object[0]));
                return;
            } else if (Objects.nonNull(oldOnBrdBillDy)) {
                // 清空界面数据
                this.cleanOldData();
            }
            final DynamicObject relateActivity = CandidateSetSalApplyHelper.getRelateActivityByCandidateId(candidateId);
            if (Objects.nonNull(relateActivity)) {
                final String actStatus = relateActivity.getString("activitybase.activitystatus");
                if ("0".equals(actStatus)) {
                    this.getModel().setValue("candsetsalact", (Object)relateActivity); // 如果候选人有未完成的定薪活动，关联定薪活动
                }
            }
            if (candidateId > 0) {
                LOGGER.info("[offer]setValueAfterSelectCandidate candidateId > 0.");
                this.getModel().beginInit();
                this.getModel().setValue("onbrdinfo", (Object) newOnBrdBillDy);
                this.getModel().endInit();
                // Person data comes from the onboarding service. If the call fails, the onboarding
                // record stays set but nothing else is filled.
                final Map<String, Object> personDataMap = setPersonPropByFetchDataCfg(newOnBrdBillDy);
                if (personDataMap == null) {
                    return;
                }
                // The dirty flag is reset after the person fields are copied, so those copies
                // alone don't count as user edits.
                getModel().setDataChanged(false);
                // With an offer template, org, structure, scheme and rows come from the template.
                // Without one, org is derived from the candidate's admin org, rows are rebuilt by
                // matching, and the adjustment reason is set to the fixed candidate reason id.
                final DynamicObject decAdjTempDy = setDecInfoByOffer(newOnBrdBillDy);
                if (decAdjTempDy == null) {
                    this.setOrg((Long) personDataMap.get("adminorg"));
                }
                this.setAssignmentAndEmpPosOrgRel(newOnBrdBillDy);
                this.setEscrowStaff();
                if (decAdjTempDy == null) {
                    this.setDecDetailInfo();
                    this.setSalaryAdjType(CANDIDATE_DEC_TYPE_ID);
                }
                this.getView().updateView();
            }
        } else {
            this.cleanOldData();
        }
    }

    /**
     * Returns null when the candidate has no offer template, and the caller then takes the
     * matching path. The one-shot flags are set just before structure and scheme are written, so
     * their change handlers neither ask nor rebuild rows while the template's rows are copied in.
     */
    private DynamicObject setDecInfoByOffer(final DynamicObject newOnBrdBillDy) {
        final Map<Long, DynamicObject> candidateSetSalaryInfoMap = CandidateSetSalApplyHelper.getCandidateSetSalaryInfoMapByOnBrdInfos(Lists.newArrayList(newOnBrdBillDy));
        final long candidateId = newOnBrdBillDy.getLong("candidate.id");
        final DynamicObject decAdjTempDy = candidateSetSalaryInfoMap.get(candidateId);
        if (decAdjTempDy == null) {
            return null;
        }
        final Date maxBsled = CandidateSetSalApplyHelper.getMaxBsled();
        final IDataModel model = this.getModel();

        model.setValue("org", decAdjTempDy.get("org"));
        model.setValue("country", decAdjTempDy.get("salarystructure.country"));
        this.isOfferSetStruct = true;
        this.isOfferSetStdScm = true;
        model.setValue("salarystructure", decAdjTempDy.get("salarystructure"));
        model.setValue("stdscm", decAdjTempDy.get("stdscm"));
        model.setValue("manageadminorg", decAdjTempDy.get("billadminorg"));
        model.setValue("salaryadjrsn", decAdjTempDy.get("salaryadjrsn"));
        EntityType entityType = (EntityType)model.getDataEntityType().getAllEntities().get("entryentity");
        Set<String> filedSet = entityType.getFields().keySet();
        DataEntityPropertyCollection properties = entityType.getProperties();

        MainEntityType offerMainType = EntityMetadataCache.getDataEntityType("hcdm_decadjtemp_offer");
        EntityType adjEntityType = (EntityType)offerMainType.getAllEntities().get("adjentry");
        Set<String> offerEntryFieldSet = adjEntityType.getFields().keySet();

        DynamicObjectCollection adjEntryDyColl = decAdjTempDy.getDynamicObjectCollection("adjentry");
        model.beginInit();
        // One new row per template entry. Fields are copied only when the bill entry and the
        // template's adjentry both define them, the value is non-null, and the value is not a list
        // for a multi-basedata field. Example: a template entry with amount 8000 and an empty
        // salary grade sets amount on the new row and leaves the grade blank.
        int[] newRows = model.batchCreateNewEntryRow("entryentity", adjEntryDyColl.size());
        int index = 0;
        for (DynamicObject adjEntryDy : adjEntryDyColl) {
            int rowIndex = newRows[index];
            // isfromoffer marks copied rows; later grade or rank edits then also treat amount as
            // user-filled for these rows.
            model.setValue("isfromoffer", Boolean.TRUE, rowIndex);
            model.setValue("enddate", maxBsled, rowIndex);
            for (String field : filedSet) {
                if (!offerEntryFieldSet.contains(field)) {
                    continue;
                }
                Object value = adjEntryDy.get(field);
                if (value == null) {
                    continue;
                }
                IDataEntityProperty property = properties.get(field);
                if (property instanceof MulBasedataProp && value instanceof List) {
                    continue;
                }
                model.setValue(field, value, rowIndex);
            }
            index++;
        }
        model.endInit();
        return decAdjTempDy;
    }

    /**
     * 通过系统提供的员工信息导入的数据，设置人员面板版数据
     *
     * @param newOnBrdBillDy 选择的入职信息单据
     */
    private Map<String, Object> setPersonPropByFetchDataCfg(DynamicObject newOnBrdBillDy) {
        long onBrdInfoId = newOnBrdBillDy.getLong("id");
        Map<String, Object> resultMap = CandidateDecApprovalBillServiceHelper.getOnbrdInfoProperty(Lists.newArrayList(onBrdInfoId));
        // The service reports success as the string "true"; any other value, or a null response,
        // makes the caller stop after the onboarding record is set.
        if (resultMap == null || !"true".equals(resultMap.get("issuccess"))) {
            return null;
        }
        Map<String, Map<String, Object>> employeeInfoMap = (Map) resultMap.get("data");
        Map<String, Object> map = employeeInfoMap.get(String.valueOf(onBrdInfoId));
        IDataModel model = this.getModel();
        // 根据model的字段设置值
        Map<String, IDataEntityProperty> fields = model.getDataEntityType().getFields();
        Set<String> skipFields = Sets.newHashSet("onbrdinfo");
        // Only keys that are also header fields are copied. onbrdinfo is skipped because the
        // caller has already set it, and writing it again would trigger the candidate handler.
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String fieldKey = entry.getKey();
            Object value = entry.getValue();
            if (fields.containsKey(fieldKey) && !skipFields.contains(fieldKey)) {
                IDataEntityProperty property = model.getDataEntityType().getProperty(fieldKey);
                Object storeValue = getStoreValue(property, value);
                model.setValue(fieldKey, storeValue);
            }
        }
        return map;
    }

    private Object getStoreValue(IDataEntityProperty property, Object value) {
        Object storeValue = null;
        // Multi-basedata values arrive as collections and are stored as primary-key arrays; every
        // other value is stored unchanged.
        if (property instanceof MulBasedataProp && value instanceof Collection) {
            Object[] pks = ((Collection) value).toArray();
            storeValue = pks;
        } else if (property instanceof BasedataProp && (value instanceof DynamicObject || value instanceof Long)) {
            storeValue = value;
        } else {
            storeValue = value;
        }
        return storeValue;
    }

    /**
     * 设置assignment和员工任职经历id
     *
     * @param onBrdBill 入职单据
     */
    private void setAssignmentAndEmpPosOrgRel(final DynamicObject onBrdBill) {
        final String enrollStatus = onBrdBill.getString("enrollstatus");
        // Only enrollstatus "3" sets synchstatus and looks up assignment and position-relation
        // ids. Zero or missing ids are skipped, so existing values are not overwritten with zero.
        if ("3".equals(enrollStatus)) {
            this.getModel().setValue("synchstatus", "30");
            final long onBrdBillId = onBrdBill.getLong("id");
            final Map<Long, Map<String, Long>> assignmentAndEmpPosOrgRelIdMap = CandidateDecApprovalBillServiceHelper.getAssignmentAndEmpPosOrgRelIdIdByOnBrdBillId(Sets.newHashSet(onBrdBillId));
            final Map<String, Long> map = (Map<String, Long>)assignmentAndEmpPosOrgRelIdMap.get(onBrdBillId);
            if (null == map) {
                return;
            }
            final Long assignmentId = (Long)map.get("assignment");
            if (Objects.nonNull(assignmentId) && assignmentId != 0L) {
                this.getModel().setValue("assignment", (Object)assignmentId);
            }
            final Long empPosOrgRelId = (Long)map.get("empposorgrel");
            if (Objects.nonNull(empPosOrgRelId) && empPosOrgRelId != 0L) {
                this.getModel().setValue("empposorgrel", (Object)empPosOrgRelId);
            }
        }
    }

    /**
     * 管理行政组织与行政组织不一致时为代管人员
     */
    private void setEscrowStaff() {
       // The bill is an escrow case when the managing admin org id differs from the admin org id.
       // Example: admin org 100 and managing org 200 give true; two empty orgs both read as 0 and
       // give false.
       long adminOrgBoId = this.getModel().getDataEntity().getLong("adminorg.id");
       long manageAdminOrgId = this.getModel().getDataEntity().getLong("manageadminorg.id");
        boolean isEscrowStaff = manageAdminOrgId != adminOrgBoId;
        this.getModel().beginInit();
        this.getModel().setValue("escrowstaff", isEscrowStaff);
        this.getView().updateView("escrowstaff");
        this.getModel().endInit();
    }

    /**
     * 选择完入职信息后设置定薪明细信息
     */
    private void setDecDetailInfo() {
        // Rebuild order: delete every row, insert rows by matching all items allowed for the
        // structure and scheme, then refresh the totals.
        this.clearEntity();
        this.insertEntity(null);
        this.calTotalAmount();
    }

    /**
     * 插入数据 item F7 Callback
     *
     * @param selectedRows 选择行
     */
    @SuppressWarnings("unchecked")
    private void insertEntity(final ListSelectedRowCollection selectedRows) {
        // Runs in two modes. With F7 rows, the selected items are matched in selection order; with
        // null, every item allowed for the bill is matched, and only if isCanAddItem allows it.
        // Any ERROR_005 result aborts the insert before a row is written. Other errors are shown
        // as tips, and the rows are still inserted after calculation.
        final boolean isFromSelectItem = (selectedRows != null);
        Map<Long, ListSelectedRow> itemMap = new LinkedHashMap<>(10);
        if (isFromSelectItem) {
            for (ListSelectedRow selectedRow : selectedRows) {
                itemMap.put((Long) selectedRow.getPrimaryKeyValue(), selectedRow);
            }
        } else if (!CandidateDecApprovalBillServiceHelper.isCanAddItem((DynamicObject) this.getModel().getDataEntity())) {
            return;
        }
        final String opName = ResManager.loadKDString("添加项目", "CandidateDecApprovalBillEdit_50", SWC_HCDM_FORM_PLUGIN, new Object[0]);
        final ArrayList<DynamicObject> billDyList = Lists.newArrayList(this.getModel().getDataEntity(true));
        Map<String, Map<String, Object>> matchResult = new LinkedHashMap<>(0);
        if (isFromSelectItem) {
            matchResult = CandidateDecApprovalBillServiceHelper.getMatchParams(billDyList, itemMap);
        } else {
            matchResult = CandidateDecApprovalBillServiceHelper.getMatchParams(billDyList, this.getDecDetailsDysIndex(), new HashSet<>());
        }
        final Map<String, Object> commonParam = CandidateDecApprovalBillServiceHelper.getCommonParams(opName, new HashSet<>());
        CandidateDecApprovalBillServiceHelper.matchStdInfo(billDyList, matchResult, commonParam);
        final Map<String, Map<String, Object>> removed = PersonAdjHelper.filterMsgByErrorCode(matchResult, ImmutableSet.of(PersonAdjBizMsg.ERROR_005), true);
        if (!CollectionUtils.isEmpty(removed)) {
            getAndShowErrorMsg(removed, commonParam);
            return;
        }
        final List<String> errorMsg = generatePipelineErrorMsg(matchResult, commonParam);
        if (!CollectionUtils.isEmpty(errorMsg)) {
            PersonAdjHelper.showTips(errorMsg, opName, ResManager.loadKDString("数据校验失败", "ApplyBillEdit_3", SWC_HCDM_FORM_PLUGIN, new Object[0]), this.getView(), false);
        }
        PersonAdjHelper.calculate(matchResult, commonParam);
        IDataModel model = this.getModel();
        EntityType entityType = (EntityType) model.getDataEntityType().getAllEntities().get("entryentity");
        Set<String> filedSet = entityType.getFields().keySet();
        DataEntityPropertyCollection properties = entityType.getProperties();
        int entryCurrentRowIndex = model.getEntryCurrentRowIndex("entryentity");
        int matchResultIndex = 0;
        int rowIndex;
        // In F7 mode, the first result overwrites the current row (the row whose F7 was opened)
        // and the others are inserted after it. Example: current row 2 with three items fills rows
        // 2, 3 and 4. In rebuild mode, every result is appended.
        for (Map.Entry<String, Map<String, Object>> entry : matchResult.entrySet()) {
            Map<String, Object> dataMap = entry.getValue();
            if (null == dataMap) {
                continue;
            }
            model.beginInit();
            rowIndex = 0;
            if (isFromSelectItem) {
                if (matchResultIndex == 0) {
                    rowIndex = entryCurrentRowIndex;
                } else {
                    rowIndex = this.getModel().insertEntryRow("entryentity", entryCurrentRowIndex + matchResultIndex);
                }
            } else {
                rowIndex = this.getModel().createNewEntryRow("entryentity");
            }
            matchResultIndex++;
            // Every entry field is written, so fields missing from the result map become null on
            // the row.
            for (String field : filedSet) {
                Object newValue = dataMap.get(field);
                IDataEntityProperty property = properties.get(field);
                if (property instanceof MulBasedataProp && newValue instanceof List) {
                    this.getModel().setValue(field, ((List) newValue).toArray(), rowIndex);
                } else {
                    this.getModel().setValue(field, newValue, rowIndex);
                }
            }
            this.setEndDateAndStartDateForRow(rowIndex);
            model.endInit();
        }
        DynamicObjectCollection dys = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        if (!CollectionUtils.isEmpty(dys)) {
            // Rank editability depends on match type and grade, so it is recomputed for every row,
            // not only the inserted ones.
            for (rowIndex = 0; rowIndex < dys.size(); ++rowIndex) {
                this.setSalaryRankEnableStatus(rowIndex);
            }
        }
        this.getView().updateView("entryentity");
        this.getView().updateView();
    }

    /**
     * 将匹配结果写入项目行，跳过不可覆盖字段和计算字段
     */
    private void setEntryFiledValue(Map<String, Object> dataMap, Map<String, Object> oldDataMap, Set<String> fieldSet, DataEntityPropertyCollection properties, int rowIndex) {
        // Fields that must keep the user's value are dropped from the write set: the
        // never-overwritten set, the calculated fields, and, when the match type is
        // SEL_GRADE_RANK_NO_MATCH, that type's extra protected list.
        fieldSet.removeIf(field -> {
            Object matchTypeObj = dataMap.get("matchtype");
            boolean isSelGradeRankNoMatch = StdScmMatchTypeEnum.SEL_GRADE_RANK_NO_MATCH.getCode().equals(matchTypeObj);
            return (isSelGradeRankNoMatch && CandidateDecApprovalBillGatherService.SEL_GRADE_RANK_NO_MATCH_NOT_OVERWRITTEN_FIELDS.contains(field))
                    || CandidateDecApprovalBillGatherService.NOT_OVERWRITTEN_FIELDS.contains(field)
                    || CandidateDecApprovalBillGatherService.CALCULATE_FIELDS.contains(field);
        });

        for (String field : fieldSet) {
            Object newValue = dataMap.get(field);
            //金额不等，清空所有计算项
            if (CandidateDecApprovalBillGatherService.AMOUNT_FIELDS.contains(field)){
                handleAmountField(field, newValue, oldDataMap, rowIndex);
            }
            // amount字段为空时 不设置
            if (SWCStringUtils.equals("amount", field) && null == newValue) {
                continue;
            }
            if (null == newValue) {
                this.getModel().setValue(field, null, rowIndex);
                continue;
            }
            IDataEntityProperty property = properties.get(field);
            if (property instanceof MulBasedataProp && newValue instanceof List) {
                this.getModel().setValue(field, ((List<?>) newValue).toArray(), rowIndex);
            } else {
                this.getModel().setValue(field, newValue, rowIndex);
            }
        }
    }

    /**
     * Calculated fields are cleared when the old and new amounts differ numerically, when exactly
     * one is null, or when there is no old data and the new value is non-null. Example: old 5000
     * and new "5000.00" compare equal and keep the results; old 5000 and new 6000 clear them. Text
     * that can't be parsed clears the results and then throws, which stops the remaining field
     * writes for the match.
     */
    private void handleAmountField(String field, Object newValue, Map<String, Object> oldDataMap, int rowIndex) {
        if (oldDataMap == null) {
            if (newValue != null) {
                clearCalculateFields(rowIndex);
            }
            return;
        }
        Object oldValue = oldDataMap.get(field);
        if (oldValue == null && newValue == null) {
            return;
        }
        if (oldValue != null && newValue != null) {
            try {
                BigDecimal num1 = convertToBigDecimal(oldValue);
                BigDecimal num2 = convertToBigDecimal(newValue);
                if (num1.compareTo(num2) != 0) {
                    clearCalculateFields(rowIndex);
                }
                return;
            } catch (NumberFormatException e) {
                clearCalculateFields(rowIndex);
                String errorMsg = ResManager.loadKDString("候选人定薪申请单匹配失败。", "CandidateDecApprovalBillPlugin_0", SWC_HCDM_FORM_PLUGIN, new Object[0]);
                throw new KDBizException(e, new ErrorCode("", errorMsg));
            }
        }
        clearCalculateFields(rowIndex);
    }

    private void clearCalculateFields(int rowIndex) {
        for (String calculateField : CandidateDecApprovalBillGatherService.CALCULATE_FIELDS) {
            this.getModel().setValue(calculateField, null, rowIndex);
        }
    }

    /**
     * Goes through toString so Integer, Double and BigDecimal all convert; other values are
     * trimmed first. Non-numeric text throws NumberFormatException, which handleAmountField turns
     * into a business error.
     */
    private BigDecimal convertToBigDecimal(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        } else {
            return new BigDecimal(value.toString().trim());
        }
    }

    /**
     * 项目变更后清空匹配与计算结果，并重新匹配计算
     *
     * @param args Property Changed Event Args
     */
    private void onStandardItemChanged(PropertyChangedArgs args) {
        // A new or cleared item wipes the match and calculate outputs plus the scheme version,
        // resets the row dates, and reruns match and calculate. Errors show only when an item is
        // selected; issend counts as user-filled, so it is kept.
        final ChangeData[] changeData = args.getChangeSet();
        final DynamicObject newDy = (DynamicObject) changeData[0].getNewValue();
        final int rowIndex = changeData[0].getRowIndex();
        final List<Integer> rows = Collections.singletonList(rowIndex);
        final List<String> clearFields = new DecAdjFieldManager()
            .outputsOf(AdjStep.THREE_MATCH, AdjStep.FIVE_CALCULATE)
            .include("stdscmv")
            .toList();

        clearEntryFields(clearFields, rows);
        setEndDateAndStartDateForRow(rowIndex);
        executeSteps(rows, EnumSet.of(AdjStep.THREE_MATCH, AdjStep.FIVE_CALCULATE),
            new AdjAutoExecuteContext.Builder()
                .setValueOnError(true)
                .showErrorMessage(newDy != null)
                .showSuccessMessage(false)
                .ignoreErrorMessages(ImmutableSet.of(
                    PersonAdjBizMsg.ERROR_013,
                    PersonAdjBizMsg.ERROR_012,
                    PersonAdjBizMsg.ERROR_014))
                .changeSourceField("standarditem")
                .operateName(ResManager.loadKDString("添加项目", "CandidateDecApprovalBillEdit_50",
                    SWC_HCDM_FORM_PLUGIN))
                .userFilledFields(ImmutableSet.of("issend"))
                .build());
    }

    private void clearEntity() {
        this.getModel().deleteEntryData("entryentity");
        this.calTotalAmount();
    }

    private void calTotalAmount() {
        // The helper returns one string per distinct total. Example: two entries "A" and "B"
        // become "A+B". An empty list writes a single space, because setCalConfirmAmount ignores
        // null or empty text and would otherwise leave the old total on screen.
        final List<String> result = CandidateSetSalApplyHelper.getDifferentTotalAmountStrList(this.getModel().getEntryEntity("entryentity"));
        if (result.size() > 0) {
            this.setCalConfirmAmount(String.join("+", result));
        } else {
            this.setCalConfirmAmount(" ");
        }
    }

    private void setCalConfirmAmount(final String str) {
        if (!Strings.isNullOrEmpty(str)) {
            final Label tab = (Label) this.getControl("calconfirmedamountlab");
            tab.setText(str);
            this.getView().updateView("calconfirmedamountlab");
        }
    }

    /**
     * 清除旧的数据
     */
    private void cleanOldData() {
        // Replaces the whole data entity with new data, then refreshes the cache and the view, so
        // every header field and row is reset, not only the candidate panels.
        this.getModel().beginInit();
        this.getView().getModel().createNewData();
        this.getModel().endInit();
        this.getView().getModel().updateCache();
        this.getView().updateView();
    }

    private void setOrg(Long adminOrgId) {
        // A null admin org, or one that has no HR business unit, leaves org unchanged.
        if (Objects.nonNull(adminOrgId)) {
            DynamicObject hrbuFromOrg = CommonHcdmBizHelper.getHrbuFromOrg(adminOrgId);
            if (!HRObjectUtils.isEmpty(hrbuFromOrg)) {
                setOrg(hrbuFromOrg);
            }
        }
    }

    private void setOrg(final DynamicObject createOrg) {
        // The org is written only when the user has permission for all orgs or for this org in
        // particular; otherwise it stays as it was and the permitted set is logged.
        final HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs(getCheckRightAppId("0VO5EV13=I9W"), "hcdm_canddecapprbill", "47156aff000000ac");
        if (permOrgs.hasAllOrgPerm()) {
            this.getModel().setValue("org", (Object) createOrg);
        } else {
            LOGGER.info("setOrg permOrgResult = {}", (Object) permOrgs.getHasPermOrgs());
            if (permOrgs.getHasPermOrgs().contains(createOrg.getLong("id"))) {
                this.getModel().setValue("org", (Object) createOrg);
            }
        }
    }

    private void setSalaryAdjType(final Long salaryAdjRsnId) {
        this.getModel().setValue("salaryadjrsn", (Object) salaryAdjRsnId);
        this.getView().updateView("salaryadjrsn");
    }

    /**
     * 项目表格的开始日期
     *
     * @param args 属性改变事件参数
     */
    private void setItemStartDate(final PropertyChangedArgs args) {
        // Copies the new effective date, null included, into every row's start date.
        final ChangeData[] changeData = args.getChangeSet();
        final Object newValue = changeData[0].getNewValue();
        final DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (!CollectionUtils.isEmpty(entryEntity)) {
            for (int i = 0; i < entryEntity.size(); ++i) {
                this.getModel().setValue("startdate", newValue, i);
            }
        }
    }

    private void setEndDateAndStartDateForRow(int rowIndex) {
        this.getModel().setValue("startdate", this.getModel().getDataEntity().getDate("deceffectdate"), rowIndex);
        this.getModel().setValue("enddate", CandidateDecApprovalBillServiceHelper.getMaxBsled(), rowIndex);
    }

    private String isNeedShowEntryConfirm(String operateKey, FormOperate fo) {
        // Returns null once the submit has been confirmed, so the entry confirmation appears at
        // most once per attempt.
        String confirmResult = fo.getOption().getVariableValue(CONFIRM_SUBMITEFFECT, "0");
        if (SWCStringUtils.equals(confirmResult, "0")) {
            return CandidateSetSalApplyService.isNeedShowEntryConfirm(operateKey, this.getModel().getDataEntity());
        }
        return null;
    }

    /**
     * 薪酬体系F7过滤
     *
     * @param event 开窗事件
     */
    private void addSalaryStdscmF7Filter(BeforeF7SelectEvent event) {
        // Requires both org and country, and names whichever is missing. The scheme list is
        // filtered by the org's base-data rule and by country. If a structure is chosen, only
        // schemes linked to it remain, and an empty link map becomes an "in null" filter. Without
        // a structure, only enabled, status "C", valid, current-version schemes are listed.
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        DynamicObject orgDy = model.getDataEntity().getDynamicObject("org");
        DynamicObject countryDy = model.getDataEntity().getDynamicObject("country");
        if (Objects.isNull(orgDy) && Objects.isNull(countryDy)) {
            event.setCancel(true);
            view.showTipNotification(ResManager.loadKDString("请先选择薪酬管理组织和薪酬管理属地。", "CandidateDecApprovalBillEdit_19", SWC_HCDM_FORM_PLUGIN));
            return;
        }
        if (Objects.isNull(orgDy)) {
            event.setCancel(true);
            view.showTipNotification(ResManager.loadKDString("请先选择薪酬管理组织。", "CandidateDecApprovalBillEdit_20", SWC_HCDM_FORM_PLUGIN));
            return;
        }
        if (Objects.isNull(countryDy)) {
            event.setCancel(true);
            view.showTipNotification(ResManager.loadKDString("请先选择薪酬管理属地。", "CandidateDecApprovalBillEdit_21", SWC_HCDM_FORM_PLUGIN));
            return;
        }
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // 基础资料配置过滤
        long orgId = orgDy.getLong("id");
        if (orgId != 0L) {
            IBaseDataService baseDataService = (IBaseDataService)this.getModel().getService(IBaseDataService.class);
            QFilter qFilter = baseDataService.getBaseDataFilter("hcdm_stdscm", Long.valueOf(orgId));
            event.getCustomQFilters().add(qFilter);
        }
        long countryId = countryDy.getLong("id");
        if (countryId != 0L) {
            QFilter countryFilter = new QFilter("country.id", "=", Long.valueOf(countryId));
            event.getCustomQFilters().add(countryFilter);
        }
        // 按薪酬结构过滤薪酬体系
        long salaryStructureId = dataEntity.getLong("salarystructure.id");
        if (0L != salaryStructureId) {
            Map<Long, Set<Long>> stdscmsMap = SalaryAdjFileHelper.getStdscmIdsBySalaryStructureIdsOfCand(Sets.newHashSet(salaryStructureId));
            if(CollectionUtils.isEmpty(stdscmsMap)){
                QFilter stdScmQFilter = new QFilter("id", "in", (Object) null);
                event.getCustomQFilters().add(stdScmQFilter);
            } else {
                QFilter stdScmQFilter = new QFilter("id", "in", stdscmsMap.get(salaryStructureId));
                event.getCustomQFilters().add(stdScmQFilter);
            }
        } else {
            QFilter qFilter = new QFilter("enable", "=", "1");
            qFilter.and("status", "=", "C");
            qFilter.and("datastatus", "in", SWCHisBaseConstants.getValidStatus());
            qFilter.and("iscurrentversion", "=", Boolean.valueOf(true));
            event.getCustomQFilters().add(qFilter);
        }
    }

    /**
     * Same org and country preconditions as the scheme lookup. When a scheme is already set, the
     * list is further limited to that scheme's structures. setFilter replaces any list filter set
     * earlier.
     */
    private void addSalaryStructureF7Filter(BeforeF7SelectEvent evt) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        DynamicObject orgDy = model.getDataEntity().getDynamicObject("org");
        DynamicObject countryDy = model.getDataEntity().getDynamicObject("country");
        if (Objects.isNull(orgDy) && Objects.isNull(countryDy)) {
            evt.setCancel(true);
            view.showTipNotification(ResManager.loadKDString("请先选择薪酬管理组织和薪酬管理属地。", "CandidateDecApprovalBillEdit_19", SWC_HCDM_FORM_PLUGIN));
            return;
        }
        if (Objects.isNull(orgDy)) {
            evt.setCancel(true);
            view.showTipNotification(ResManager.loadKDString("请先选择薪酬管理组织。", "CandidateDecApprovalBillEdit_20", SWC_HCDM_FORM_PLUGIN));
            return;
        }
        if (Objects.isNull(countryDy)) {
            evt.setCancel(true);
            view.showTipNotification(ResManager.loadKDString("请先选择薪酬管理属地。", "CandidateDecApprovalBillEdit_21", SWC_HCDM_FORM_PLUGIN));
            return;
        }
        QFilter salayStructureQFilter = CandidateSetSalApplyHelper.getSalaryStructureFilterByCountryIdAndOrgId(countryDy.getLong("id"), orgDy.getLong("id"), getCheckRightAppId("0VO5EV13=I9W"));
        final DynamicObject stdScmDy = getModel().getDataEntity().getDynamicObject("stdscm");
        if (stdScmDy != null) {
            final Set<Long> salaryStructureIds = CandidateSetSalApplyHelper.getSalStructureIdsFromStdScmDy(stdScmDy);
            salayStructureQFilter.and("id", "in", salaryStructureIds);
        }
        ListShowParameter showSalaryStructureParam = (ListShowParameter)evt.getFormShowParameter();
        showSalaryStructureParam.getListFilterParameter().setFilter(salayStructureQFilter);
    }

    private void addSalaryGradeOrSalaryRankF7Filter(BeforeF7SelectEvent evt, String fieldKey) {
        // 设置salarygrade的过滤条件
        long orgId = getModel().getDataEntity().getLong("org.id");
        final String matchType = (String) getModel().getValue("matchtype");
        final String grandRankRangeJson = (String) getModel().getValue("graderankrange");
        final DynamicObject stdv = (DynamicObject) getModel().getValue("salarystdv");
        final DynamicObject item = (DynamicObject) getModel().getValue("standarditem");
        DynamicObject stdScmV = (DynamicObject) getModel().getValue("stdscmv");
        final DynamicObject grade = (DynamicObject) getModel().getValue("salarygrade");
        DynamicObject country = (DynamicObject) getModel().getValue("country");
        long stdScmVId = 0;
        long stdTableId = 0;
        long standardItemId = 0;
        long gradeId = 0;
        long countryId = 0;
        if (stdv != null) {
            stdTableId = stdv.getLong("id");
        }
        if (item != null) {
            standardItemId = item.getLong("id");
        }
        if (stdScmV != null) {
            stdScmVId = stdScmV.getLong("id");
        }
        if (grade != null) {
            gradeId = grade.getLong("id");
        }
        if (country != null) {
            countryId = country.getLong("id");
        }
        if ("salarygrade".equals(fieldKey)) {
            evt.getCustomQFilters().add(CommonHcdmBizHelper.getSalaryGradeFilter(matchType, stdTableId, standardItemId, grandRankRangeJson, orgId, stdScmVId, countryId));
        } else {
            evt.getCustomQFilters().add(CommonHcdmBizHelper.getSalaryRankFilter(matchType, stdTableId, standardItemId, grandRankRangeJson, gradeId, orgId, stdScmVId, countryId));
        }
    }

    private void addEmpGroupF7Filter(BeforeF7SelectEvent evt) {
        // The group ids come from a remote service call with the application number, and only
        // those groups are listed.
        List<Long> empgoupIds = (List<Long>) SWCMServiceUtils.invokeHRMPService("hbss", "IHBSSService", "getEmpgroupByAppNumber", new Object[]{"hcdm"});
        QFilter qFilter = new QFilter("id", "in", empgoupIds);
        evt.getCustomQFilters().add(qFilter);
    }

    private void addStandardItemF7Filter(BeforeF7SelectEvent evt) {
        // Needs both structure and scheme. Candidates are the scheme version's items that fit this
        // bill, minus items already on rows. Example: a version offering items 1, 2 and 3, with
        // item 2 already used, lists 1 and 3. The list's close callback sends the choice to
        // insertEntity.
        final String ERROR_SALARY_STRUCTURE = ResManager.loadKDString("请先选择薪酬结构。", "CandidateDecApprovalBillEdit_8", SWC_HCDM_FORM_PLUGIN, new Object[0]);
        final String ERROR_STDSCM = ResManager.loadKDString("请先选择薪酬体系。", "CandidateDecApprovalBillEdit_40", SWC_HCDM_FORM_PLUGIN, new Object[0]);
        DynamicObject dataEntity = (DynamicObject) this.getModel().getDataEntity();
        DynamicObject salaryStructureDy = dataEntity.getDynamicObject("salarystructure");
        if (Objects.isNull(salaryStructureDy)) {
            this.showErrorNotification(ERROR_SALARY_STRUCTURE);
            this.cancelEvent(evt);
            return;
        }
        DynamicObject stdScmBoidDyn = dataEntity.getDynamicObject("stdscm");
        if (Objects.isNull(stdScmBoidDyn)) {
            this.showErrorNotification(ERROR_STDSCM);
            this.cancelEvent(evt);
            return;
        }
        Map<Long, DynamicObject> stdScmVMap = CandidateDecApprovalBillServiceHelper.getStdScmVersionInfo(Lists.newArrayList(dataEntity));
        DynamicObject stdScmVDyn = stdScmVMap.get(dataEntity.getLong("id"));
        Set<Long> standardItemIdsFromDB = new HashSet<>();

        if (stdScmVDyn != null) {
            processStandardItems(salaryStructureDy, stdScmVDyn, standardItemIdsFromDB);
        }

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        Set<Long> standardItemIdsFromView = entryEntity.stream()
                .map(dy -> dy.getLong("standarditem.id"))
                .collect(Collectors.toSet());

        standardItemIdsFromDB.removeAll(standardItemIdsFromView);
        configureListShowParameter(evt, standardItemIdsFromDB);
    }

    /**
     * 校验超标控制
     */
    private boolean validateIsExcessControl(BeforeDoOperationEventArgs args) {
        // Checks each row's excess-control mode against its over-standard type. Rows that must not
        // exceed the limits block the operation: one message as a notification, several in a
        // result form. If nothing blocks but some rows exceed allowed limits, a confirmation form
        // opens, unless the operation already carries FLAG_CONFIRM_CHANGE. Example: one blocking
        // row and one allowed row give a single error notification, and the allowed row's message
        // is never shown.
        final List<String> excErrorMsgList = new ArrayList<>(10);
        final List<String> noExcErrorMsgList = new ArrayList<>(10);
        final DynamicObject billDy = (DynamicObject) this.getModel().getDataEntity(true);
        final DynamicObjectCollection decDetailsDys = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        if (!CollectionUtils.isEmpty(decDetailsDys)) {
            for (final DynamicObject recordDy : decDetailsDys) {
                final String overStandardType = recordDy.getString("overstandardtype");
                final String excessControl = recordDy.getString("excesscontrol");
                // “{人员姓名}（{人员编号}）：{项目名称}，的金额超标…”
                String errorMsg = ResManager.loadKDString("{0}（{1}）：{2}", "CandidateDecApprovalBillEdit_60", SWC_HCDM_FORM_PLUGIN, new Object[]{billDy.getString("empname"), billDy.getString("empnumber"), recordDy.getString("standarditem.name")});
                // Without an employee number, the message prefix drops the parenthesised number.
                if (null == billDy.get("empnumber")) {
                    errorMsg = ResManager.loadKDString("{0}：{1}", "CandidateDecApprovalBillEdit_61", SWC_HCDM_FORM_PLUGIN, new Object[]{billDy.getString("empname"), recordDy.getString("standarditem.name")});
                }
                if (ExcessControlEnum.CANNOT_EXCCONTROL.getCode().equals(excessControl)
                        && (OverStandardTypeEnum.BELOW_LIMIT.getCode().equals(overStandardType) ||
                        OverStandardTypeEnum.UPPER_LIMIT.getCode().equals(overStandardType))) {
                    String upperErrorMsg = ResManager.loadKDString("的金额超标准高于上限，请调整。", "CandidateDecApprovalBillEdit_56", SWC_HCDM_FORM_PLUGIN, new Object[0]);
                    String belowErrorMsg = ResManager.loadKDString("的金额超标准低于下限，请调整。", "CandidateDecApprovalBillEdit_57", SWC_HCDM_FORM_PLUGIN, new Object[0]);
                    String excessControlError =
                            OverStandardTypeEnum.BELOW_LIMIT.getCode().equals(overStandardType) ? belowErrorMsg : upperErrorMsg;
                    excErrorMsgList.add(errorMsg + excessControlError);
                } else if (ExcessControlEnum.CAN_EXCCONTROL.getCode().equals(excessControl)
                        && (OverStandardTypeEnum.BELOW_LIMIT.getCode().equals(overStandardType) ||
                        OverStandardTypeEnum.UPPER_LIMIT.getCode().equals(overStandardType))) {
                    String upperErrorMsg = ResManager.loadKDString("的金额高于上限。", "CandidateDecApprovalBillEdit_58", SWC_HCDM_FORM_PLUGIN, new Object[0]);
                    String belowErrorMsg = ResManager.loadKDString("的金额低于下限。", "CandidateDecApprovalBillEdit_59", SWC_HCDM_FORM_PLUGIN, new Object[0]);
                    String excessControlError =
                            OverStandardTypeEnum.BELOW_LIMIT.getCode().equals(overStandardType) ? belowErrorMsg : upperErrorMsg;
                    noExcErrorMsgList.add(errorMsg + excessControlError);
                }
            }
        }
        // 超标准不可控弹提示
        if (excErrorMsgList.size() == 1) {
            this.getView().showErrorNotification(excErrorMsgList.get(0));
            args.setCancel(true);
            return false;
        } else if (excErrorMsgList.size() > 1) {
            // 定调薪项目已超标准
            FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter("", ResManager.loadKDString("定调薪项目已超标准。", "CandidateDecApprovalBillEdit_29", SWC_HCDM_FORM_PLUGIN, new Object[0]), excErrorMsgList);
            this.getView().showForm(parameters);
            args.setCancel(true);
            return false;
        }
        // 超标准可控弹提示
        if (noExcErrorMsgList.size() >= 1) {
            final FormOperate formOperate = (FormOperate) args.getSource();
            final OperateOption option = formOperate.getOption();
            final RefObject<String> refObject = new RefObject<>();
            // 是否确认超标准
            final boolean hasFlag = option.tryGetVariableValue(FLAG_CONFIRM_CHANGE, refObject);
            if (!hasFlag) {
                args.setCancel(true);
                // 记录操作按键
                this.getView().getPageCache().put(KEY_OPERATE_KEY, formOperate.getOperateKey());
                final FormShowParameter operationConfirmParameter = SWCShowFormServiceHelper.getOperationConfirmParameter(new CloseCallBack(this, CALLBACKID_NOEXCESSCONTROL), "",
                        ResManager.loadKDString("定调薪项目已超标准，是否继续？", "CandidateDecApprovalBillEdit_30", SWC_HCDM_FORM_PLUGIN, new Object[0]), noExcErrorMsgList);
                this.getView().showForm(operationConfirmParameter);
                return false;
            }
        }
        return true;
    }

    private void setBillId() {
        // Gives a new bill a real id from the table's id generator before any matching, because
        // union keys include the bill id.
        if (this.getModel().getValue("id") == null || (long) this.getModel().getValue("id") == 0) {
            this.getModel().setValue("id", DB.genLongId("t_hcdm_canddecapprbill"));
        }
    }

    private void setAuditRecordVisible() {
        // The right-hand audit panel is hidden when billstatus is "A", and always hidden when the
        // form is opened under the "wftask" app.
        final String billStatus = this.getModel().getDataEntity().getString("billstatus");
        SplitContainer splitc = (SplitContainer) this.getControl("splitcontainerap");
        splitc.hidePanel(SplitDirection.right, "A".equals(billStatus));
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (Objects.nonNull(formShowParameter)) {
            String appId = formShowParameter.getAppId();
            if (!Strings.isNullOrEmpty(appId) && "wftask".equals(appId)) {
                splitc.hidePanel(SplitDirection.right, true);
            }
        }
    }

    private void updateBillStatusLabel() {
        // isdraft takes precedence over billstatus. Otherwise billStatusMap chooses the single
        // label to show. Example: status "B" shows the submitted label and hides the other seven.
        String billStatus = this.getModel().getDataEntity().getString("billstatus");
        boolean isDraft = getModel().getDataEntity().getBoolean("isdraft");
        if (isDraft) {
            Pair<String, List<String>> pair = billStatusMap.get(DRAFT);
            this.getView().setVisible(false, pair.getValue().toArray(new String[0]));
            this.getView().setVisible(true, new String[]{pair.getKey()});
        } else {
            Pair<String, List<String>> pair = billStatusMap.get(billStatus);
            this.getView().setVisible(false, pair.getValue().toArray(new String[0]));
            this.getView().setVisible(true, new String[]{pair.getKey()});
        }
    }

    private void lockItemEntrySomeColumn() {
        // Rows whose item came with a salary standard have frequency and currency locked; rows
        // with an item but no standard keep them editable; rows without an item are left as they
        // are.
        final DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }
        for (int i = 0; i < entryEntity.size(); ++i) {
            final DynamicObject entryDy = (DynamicObject) entryEntity.get(i);
            final DynamicObject salaryStd = entryDy.getDynamicObject("salarystdv");
            final DynamicObject standardItem = entryDy.getDynamicObject("standarditem");
            if (!Objects.isNull(standardItem)) {
                if (Objects.nonNull(salaryStd)) {
                    this.getView().setEnable(false, i, new String[]{"frequency", "currency"});
                } else {
                    this.getView().setEnable(true, i, new String[]{"frequency", "currency"});
                }
            }
        }
    }

    private void setQrCodeAp() {
        // The bill number drives both the label and the QR code content; an empty number gets a
        // whitespace string instead.
        String billNo = (String)this.getModel().getValue("billno");
        Label billNoLabel = (Label)this.getView().getControl("billno1");
        QRCode qrCode = (QRCode)this.getView().getControl("qrcodeap");
        billNoLabel.setText(billNo);
        if (!Strings.isNullOrEmpty(billNo)) {
            qrCode.setUrl(billNo);
        } else {
            qrCode.setUrl("            ");
        }
    }

    private boolean decDetailsEmpty(final AfterDoOperationEventArgs args) {
        // Returns true only when org, country, structure and scheme are all set, the grid has
        // rows, and the operation did not fail. Missing header fields are joined into one message,
        // for example "薪酬管理组织、薪酬体系。".
        final List<String> listStr = new ArrayList<String>(4);
        if (null == this.getModel().getDataEntity().get("org")) {
            listStr.add(ResManager.loadKDString("薪酬管理组织", "CandidateDecApprovalBillEdit_51", SWC_HCDM_FORM_PLUGIN, new Object[0]));
        }
        if (null == this.getModel().getDataEntity().get("country")) {
            listStr.add(ResManager.loadKDString("薪酬管理属地", "CandidateDecApprovalBillEdit_52", SWC_HCDM_FORM_PLUGIN, new Object[0]));
        }
        if (null == this.getModel().getDataEntity().get("salarystructure")) {
            listStr.add(ResManager.loadKDString("薪酬结构", "CandidateDecApprovalBillEdit_53", SWC_HCDM_FORM_PLUGIN, new Object[0]));
        }
        if (null == this.getModel().getDataEntity().get("stdscm")) {
            listStr.add(ResManager.loadKDString("薪酬体系。", "CandidateDecApprovalBillEdit_54", SWC_HCDM_FORM_PLUGIN, new Object[0]));
        }
        if (listStr.size() > 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("请填写{0}", "CandidateDecApprovalBillEdit_55", SWC_HCDM_FORM_PLUGIN, new Object[]{String.join("、", listStr)}));
            return false;
        }
        final DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isEmpty((Collection)entryEntity)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ApplyBillEdit_10", SWC_HCDM_FORM_PLUGIN, new Object[0]));
            return false;
        }
        final OperationResult operationResult = args.getOperationResult();
        return operationResult == null || operationResult.isSuccess();
    }

    /**
     * 获取选中的定薪明细行索引，未选中时返回所有行索引
     *
     * @return 定薪明细行索引。
     */
    private int[] getDecDetailsDysIndex() {
        // Returns the grid's selected rows when there are any, otherwise every index. Example:
        // four rows with none selected give 0, 1, 2, 3.
        final DynamicObjectCollection dys = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        final EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        final int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
        return (selectedRows.length > 0) ? selectedRows : IntStream.range(0, dys.size()).toArray();
    }


    /**
     * 如果选择了候选人，则解锁“定薪信息”和“定薪明细”面板
     */
    private void unlockPanelIfCandidateIsNotNull() {
        final Object onBrdInfoDy = this.getModel().getValue("onbrdinfo");
        // Enables or disables the salary info and detail panels together, depending on whether an
        // onboarding record is selected.
        this.getView().setEnable((Objects.nonNull(onBrdInfoDy) ? Boolean.TRUE : Boolean.FALSE), new String[]{DEC_INFO, DEC_DETAIL});
    }

    /**
     * 初始化预览面板
     */
    private void initPreviewPanel() {
        // Fills the creator labels and copies createtime into createdate; createdate is in
        // ignoredField, so this copy doesn't mark the bill as changed on close. The recruit-type
        // label is hidden when the bill has no recruit type.
        final DynamicObject creator = this.getModel().getDataEntity().getDynamicObject("creator");
        if (Objects.nonNull(creator)) {
            final Label createName = (Label) this.getControl("createname");
            final Label createNum = (Label) this.getControl("createnum");
            createName.setText(creator.getString("name"));
            createNum.setText(creator.getString("number"));
        }
        final Date createTime = this.getModel().getDataEntity().getDate("createtime");
        if (Objects.nonNull(createTime)) {
            this.getModel().setValue("createdate", (Object) createTime);
        }
        final DynamicObject recruitType = this.getModel().getDataEntity().getDynamicObject("recruitType");
        if (Objects.nonNull(recruitType)) {
            final Label recruitTypeLabel = (Label) this.getControl("recruittypepreview");
            recruitTypeLabel.setText(recruitType.getString("name"));
        }else {
            this.getView().setVisible(Boolean.FALSE, new  String[]{"recruittypepreview"});
        }
    }

    /**
     * 清空薪酬结构、薪酬体系及定薪明细
     */
    private void cleanSalaryStructureAndRelatedField() {
        // Clears structure, scheme and all rows in one init block, then refreshes totals and the
        // three controls.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        this.getModel().setValue("salarystructure", null);
        this.getModel().deleteEntryData("entryentity");
        this.getModel().setValue("stdscm", null);
        model.endInit();
        this.calTotalAmount();
        this.getView().updateView("salarystructure");
        this.getView().updateView("stdscm");
        this.getView().updateView("entryentity");
    }

    /**
     * 显示错误通知
     *
     * @param message 错误消息
     */
    private void showErrorNotification(final String message) {
        this.getView().showErrorNotification(message);
    }

    /**
     * 取消事件
     *
     * @param evt BeforeF7SelectEvent事件对象
     */
    private void cancelEvent(final BeforeF7SelectEvent evt) {
        evt.setCancel(true);
    }


    /**
     * 处理薪酬体系版本的标准项
     *
     * @param salaryStructureDy 薪酬结构对象
     * @param stdScmVDyn        薪酬体系版本对象
     * @param standardItemIdsFromDB 用于存储从数据库获取的标准项ID
     */
    private void processStandardItems(final DynamicObject salaryStructureDy, final DynamicObject stdScmVDyn, final Set<Long> standardItemIdsFromDB) {
        // An item qualifies when its application scope string contains the candidate-bill scope
        // code, its standard item is enabled ("1"), and its structure is the bill's structure.
        final Long applyStructId = salaryStructureDy.getLong("id");
        final DynamicObjectCollection stdScmItems = stdScmVDyn.getDynamicObjectCollection("entryentity");
        for (final DynamicObject stdScmItem : stdScmItems) {
            final String appScope = stdScmItem.getString("appscope");
            if (appScope != null && appScope.contains(StdScmItemApplicationScopeEnum.APP_SCOPE_CANDDECAPPR_BILL.getCode())
                    && "1".equals(stdScmItem.getString("standarditem.enable"))
                    && applyStructId.equals(stdScmItem.getLong("salstructurent.id"))) {
                standardItemIdsFromDB.add(stdScmItem.getLong("standarditem.id"));
            }
        }
    }

    /**
     * 配置ListShowParameter对象
     *
     * @param evt         BeforeF7SelectEvent事件对象
     * @param standardItemIdsFromDB 标准项ID集合
     */
    private void configureListShowParameter(final BeforeF7SelectEvent evt, final Set<Long> standardItemIdsFromDB) {
        final ListShowParameter showSalaryStructureParam = (ListShowParameter) evt.getFormShowParameter();
        // Sets the close callback that insertEntity relies on and replaces the list filter with
        // the allowed item ids.
        showSalaryStructureParam.setCloseCallBack(new CloseCallBack(this, CLOSE_CALLBACK_ITEM_F7));
        showSalaryStructureParam.getListFilterParameter().setFilter(new QFilter("id", "in", (Object) standardItemIdsFromDB));
    }

    /**
     * 草稿时隐藏提交、提交生效和刷新按钮，否则按单据状态控制提交按钮
     */
    private void setButtonVisible() {
        // Draft bills hide submit, submit-effect and refresh. Otherwise submit is hidden only for
        // billstatus "D", and the other two are shown.
        boolean isDraft = getModel().getDataEntity().getBoolean("isdraft");
        if (isDraft) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_submit", "bar_submiteffect", "refresh"});
            return;
        }
        String billStatus = this.getModel().getDataEntity().getString("billstatus");
        if ("D".equals(billStatus)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_submit"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_submit"});
        }
        this.getView().setVisible(Boolean.TRUE, new String[]{"bar_submiteffect", "refresh"});
    }

    /**
     * 选择薪调原因
     *
     * @param evt 基础资料字段前置事件
     */
    private void beforeF7SelectSalaryAdjRsn(final BeforeF7SelectEvent evt) {
        // Needs an org. Lists audited ("C"), enabled reasons of the salary-setting attribution
        // type, plus the org's base-data permission filter when one is returned.
        if (Objects.isNull(this.getModel().getDataEntity().getDynamicObject("org"))) {
            evt.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请先选择薪酬管理组织。", "CandidateDecApprovalBillEdit_20", SWC_HCDM_FORM_PLUGIN, new Object[0]));
            return;
        }
        final QFilter qFilter = new QFilter("status", "=", "C");
        qFilter.and(new QFilter("enable", "=", "1"));
        qFilter.and(new QFilter("attributiontype", "=", AdjAttributionTypeEnum.DECATTRTYPE.getCode()));
        final QFilter baseDataFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_salaryadjustrsn", Long.valueOf(this.getModel().getDataEntity().getLong("org.id")));
        if (null != baseDataFilter) {
            qFilter.and(baseDataFilter);
        }
        final ListShowParameter showSalaryStructureParam = (ListShowParameter) evt.getFormShowParameter();
        showSalaryStructureParam.getListFilterParameter().setFilter(qFilter);
    }

    private void onSalaryRankChanged(final PropertyChangedArgs args) {
        // Reruns only when a rank is chosen on a row matched by contrast property or by standard
        // data. It matches the standard amount for that rank and recalculates; grade and rank, and
        // amount on offer rows, count as user-filled.
        final int rowIndex = args.getChangeSet()[0].getRowIndex();

        DynamicObject entityDy = (DynamicObject)this.getModel().getEntryRowEntity("entryentity", rowIndex);
        String matchType = entityDy.getString("matchtype");
        if (args.getChangeSet()[0].getNewValue() != null &&
                (StdScmMatchTypeEnum.CONTRAST_PROP_MATCH.getCode().equals(matchType) ||
                        StdScmMatchTypeEnum.STANDARD_DATA_MATCH.getCode().equals(matchType))) {
            boolean isFromOffer = entityDy.getBoolean("isfromoffer");
            final ImmutableSet.Builder<String> userFields = ImmutableSet.<String>builder()
                    .add("salarygrade", "salaryrank");
            if (isFromOffer) {
                userFields.add("amount");
            }
            executeSteps(Collections.singletonList(rowIndex),
                EnumSet.of(AdjStep.THREE_SUB_MATCH_STD_AMOUNT, AdjStep.FIVE_CALCULATE),
                new AdjAutoExecuteContext.Builder()
                    .setValueOnError(true)
                    .ignoreErrorMessages(ImmutableSet.of(
                        PersonAdjBizMsg.ERROR_013,
                        PersonAdjBizMsg.ERROR_012,
                        PersonAdjBizMsg.ERROR_014))
                    .changeSourceField("salaryrank")
                    .showSuccessMessage(false)
                    .userFilledFields(userFields.build())
                    .triggerField("amount")
                    .build());
        }
    }

    private void onSalaryGradeChanged(PropertyChangedArgs args) {
        // On rows matched by contrast property or by standard data, a grade change first clears
        // rank and every value derived from it. A new grade enables rank according to
        // isusesalaryrank and reruns the amount match and calculation; a cleared grade locks rank.
        // Other match types only refresh the view.
        final int rowIndex = args.getChangeSet()[0].getRowIndex();
        final DynamicObject entityDy = (DynamicObject)this.getModel().getEntryRowEntity("entryentity", rowIndex);
        String matchType = entityDy.getString("matchtype");
        if (StdScmMatchTypeEnum.CONTRAST_PROP_MATCH.getCode().equals(matchType) ||
                StdScmMatchTypeEnum.STANDARD_DATA_MATCH.getCode().equals(matchType)) {
            final IDataModel model = this.getModel();
            model.setValue("salaryrank", null, rowIndex);
            model.setValue("intervalmax", null, rowIndex);
            model.setValue("intervalmin", null, rowIndex);
            model.setValue("stdmiddlevalue", null, rowIndex);
            model.setValue("salarypercent", null, rowIndex);
            model.setValue("salaryseeprate", null, rowIndex);
            if (args.getChangeSet()[0].getNewValue() != null) {
                boolean isUseSalaryRank = entityDy.getBoolean("isusesalaryrank");
                this.getView().setEnable(isUseSalaryRank, rowIndex, "salaryrank");
                boolean isFromOffer = entityDy.getBoolean("isfromoffer");
                final ImmutableSet.Builder<String> userFields = ImmutableSet.<String>builder()
                        .add("salaryrank", "salarygrade");
                if (isFromOffer) {
                    userFields.add("amount");
                }
                executeSteps(Collections.singletonList(rowIndex),
                    EnumSet.of(AdjStep.THREE_SUB_MATCH_STD_AMOUNT, AdjStep.FIVE_CALCULATE),
                    new AdjAutoExecuteContext.Builder()
                        .setValueOnError(true)
                        .ignoreErrorMessages(ImmutableSet.of(
                            PersonAdjBizMsg.ERROR_013,
                            PersonAdjBizMsg.ERROR_012,
                            PersonAdjBizMsg.ERROR_014))
                        .changeSourceField("salarygrade")
                        .showSuccessMessage(false)
                        .updateFields(new DecAdjFieldManager()
                                .outputsOf(AdjStep.THREE_SUB_MATCH_STD_AMOUNT, AdjStep.FIVE_CALCULATE).toSet())
                        .triggerField("amount")
                        .userFilledFields(userFields.build())
                        .build());
            } else {
                this.getView().setEnable(false, rowIndex, "salaryrank");
            }
        }
        this.getView().updateView();
    }

    private void setSalaryRankEnableStatus(int rowIndex) {
        // The same rules as onSalaryGradeChanged, applied after insertion. A row without a grade
        // also has its interval, midpoint and percentage values cleared, because they were derived
        // from a grade.
        DynamicObject entityDy = (DynamicObject)this.getModel().getEntryRowEntity("entryentity", rowIndex);
        String matchType = entityDy.getString("matchtype");
        if (StdScmMatchTypeEnum.CONTRAST_PROP_MATCH.getCode().equals(matchType) || StdScmMatchTypeEnum.STANDARD_DATA_MATCH.getCode().equals(matchType)) {
            Object salaryGrade = entityDy.get("salarygrade");
            if (salaryGrade != null) {
                boolean isUseSalaryRank = entityDy.getBoolean("isusesalaryrank");
                if (isUseSalaryRank) {
                    this.getView().setEnable(true, rowIndex, "salaryrank");
                } else {
                    this.getView().setEnable(false, rowIndex, "salaryrank");
                }
            } else {
                this.getView().setEnable(false, rowIndex, "salaryrank");
                IDataModel model = this.getModel();
                model.setValue("intervalmax", null, rowIndex);
                model.setValue("intervalmin", null, rowIndex);
                model.setValue("stdmiddlevalue", null, rowIndex);
                model.setValue("salarypercent", null, rowIndex);
                model.setValue("salaryseeprate", null, rowIndex);
            }
            this.getView().updateView("salaryrank", rowIndex);
            this.getView().updateView();
        }
    }

    private void applyBillEntryBtnShowOrHide() {
        // Audit views are left alone. The entry toolbar is shown when billstatus is empty, "A" or
        // "G", and hidden for any other status.
        boolean auditViewer = ApplyBillFormUtils.isAuditView(this.getView().getFormShowParameter());
        if (auditViewer) {
            return;
        }
        DynamicObject dataEntity = getModel().getDataEntity();
        String billStatus = dataEntity.getString("billstatus");
        if (SWCStringUtils.isNotEmpty(billStatus) && !SWCStringUtils.equals(billStatus, "A") && !SWCStringUtils.equals(billStatus, "G")) {
            this.getView().setVisible(Boolean.FALSE, BILL_ENTRY_BTN); // 关闭工具
        } else {
            this.getView().setVisible(Boolean.TRUE, BILL_ENTRY_BTN);// 新增工具
        }
    }

    /**
     * 设置代管人员信息
     *
     * @param args
     */
    private void setManageAdminOrg(final PropertyChangedArgs args) {
        ChangeData[] changeData = args.getChangeSet();
        // Marking a bill as escrow clears the managing org; unmarking it copies the admin org, if
        // there is one. Values that are not Boolean are ignored.
        final Object newValue = changeData[0].getNewValue();
        if (newValue instanceof Boolean) {
            final Boolean newEscrowStaff = (Boolean)ObjectConverter.convert(newValue, Boolean.class, false);
            if (newEscrowStaff) {
                getModel().setValue("manageadminorg", null);
            } else {
                final DynamicObject adminOrg = getModel().getDataEntity().getDynamicObject("adminorg");
                if (Objects.nonNull(adminOrg)) {
                    getModel().setValue("manageadminorg",adminOrg);
                }
            }
        }
    }

    /**
     * 生成并显示错误提示，始终返回false
     *
     * @param matchResult 匹配结果
     * @param commonParam 常量参数
     */
    private boolean getAndShowErrorMsg(final Map<String, Map<String, Object>> matchResult, final Map<String, Object> commonParam) {
        // Builds messages at business-tip priority and stores each key's list in that key's own
        // data map, under the key itself. It then flattens the lists, removes duplicates and shows
        // them, and always returns false.
        final Map<String, List<String>> msgResult = PersonAdjHelper.generateErrorMsg(matchResult, commonParam, "hcdm_canddecapprbill", PersonAdjMsgShowPriority.BIZ_TIPS.getLevel());
        matchResult.forEach((key, dataMap) -> dataMap.put(key, msgResult.get(key)));
        final List<String> msgList = new ArrayList<String>(10);
        msgResult.values().stream().forEach(tempList -> {
            if (!CollectionUtils.isEmpty((Collection)tempList)) {
                msgList.addAll(tempList);
            }
        });
        PersonAdjHelper.showTips(msgList.stream().distinct().collect(Collectors.toList()), (String) commonParam.get("opName"), ResManager.loadKDString("数据校验失败", "ApplyBillEdit_3", SWC_HCDM_FORM_PLUGIN, new Object[0]), this.getView());
        return false;
    }

    /**
     * 初始化单据类型默认值
     */
    private void initBillTypeDefaultValue() {
        // Fills header fields from the bill type's non-null defaults on bind. Basedata fields go
        // through the helper; plain fields are filled only while empty. Unlike onBillTypeChange,
        // it does not touch detail rows and runs outside an init block.
        IDataModel model = (IDataModel)this.getModel();
        DynamicObject billTypeObj = model.getDataEntity().getDynamicObject("billtype");
        Map<String, Object> defaultValueMap = CandidateBillHelper.getBillTypeDefaultValue(billTypeObj);
        if (CollectionUtils.isEmpty(defaultValueMap)) {
            return;
        }
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("hcdm_canddecapprbill");
        DataEntityPropertyCollection mainProperties = mainType.getProperties();
        Set<String> mainPropKeys = mainType.getFields().keySet();
        Map<String, Object> nonNullDefaults = (Map)defaultValueMap.entrySet().stream().filter((e) -> {
            return e.getValue() != null;
        }).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        nonNullDefaults.forEach((key, value) -> {
            if (!mainPropKeys.contains(key)) {
                return;
            }
            IDataEntityProperty property = (IDataEntityProperty)mainProperties.get(key);
            if (property instanceof BasedataProp) {
                CandidateBillHelper.handleBasedataProp(model.getDataEntity(), key, value, ((BasedataProp)property).getBaseEntityId());
            } else {
                if (model.getDataEntity().get(key) == null) {
                    model.setValue(key, value);
                }

            }
        });
    }

    private boolean getErrLevel(final List<Integer> deleteList, final int index, final Map<String, Object> dataMap) {
        // A null or empty message list counts as error-free. The result is true if any message is
        // ERROR level; the row index is added to deleteList only when an ERROR-level message is
        // ERROR_009.
        final List<PersonAdjErrorEntity> msgList = (List)MapUtils.getObject(dataMap, "_errorMsgList", Collections.emptyList());
        if (CollectionUtils.isEmpty((Collection)msgList)) {
            return false;
        }
        final boolean hasError = msgList.stream().anyMatch(this::isErrorLevel);
        final boolean hasSpecificError = msgList.stream().filter(this::isErrorLevel).anyMatch(this::isSpecificError);
        if (hasSpecificError && null != deleteList) {
            deleteList.add(index);
        }
        return hasError;
    }

    private boolean isErrorLevel(final PersonAdjErrorEntity errorEntity) {
        return PersonAdjMsgLevel.ERROR == errorEntity.getMsgLevel();
    }

    private boolean isSpecificError(final PersonAdjErrorEntity errorEntity) {
        return PersonAdjBizMsg.ERROR_009 == errorEntity.getErrorMsg();
    }



    /**
     * 关闭页面的时候将忽略字段修改脏数据
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Clears the ignored fields' change flags as part of closing, so values the plugin rewrote
        // don't cause an unsaved-changes prompt.
        super.beforeClosed(e);
        ignoredDataChanged();
    }


    /**
     * 忽略一些无用字段，防止关闭页面弹窗
     */
    private void ignoredDataChanged() {
        // For each listed property found in the metadata, clears its biz-changed flag by ordinal
        // on every row and on the header. Multi-basedata values also have flags 0 to 2 cleared on
        // each element. Names missing from the metadata are skipped.
        final DynamicObject dataEntity = (DynamicObject) this.getModel().getDataEntity(true);
        final DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
        final DataEntityPropertyCollection properties = entryEntity.getDynamicObjectType().getProperties();
        final DataEntityPropertyCollection mainEntityProperties = dataEntity.getDataEntityType().getProperties();
        for (final DynamicObject dynamicObject : entryEntity) {
            DataEntityState dataEntityState = dynamicObject.getDataEntityState();
            for (String field : entityIgnoredField) {
                IDataEntityProperty property = properties.get(field);
                if (property != null) {
                    dataEntityState.setBizChanged(property.getOrdinal(), false);
                    if (property instanceof MulBasedataProp) {
                        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(property);
                        for (DynamicObject object : dynamicObjectCollection) {
                            DataEntityState mulEntityState = object.getDataEntityState();
                            mulEntityState.setBizChanged(0, false);
                            mulEntityState.setBizChanged(1, false);
                            mulEntityState.setBizChanged(2, false);
                        }
                    }
                }
            }
        }
        DataEntityState dataEntityState = dataEntity.getDataEntityState();
        for (String field : ignoredField) {
            IDataEntityProperty property = mainEntityProperties.get(field);
            if (property != null) {
                dataEntityState.setBizChanged(property.getOrdinal(), false);
                if (property instanceof MulBasedataProp) {
                    DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection(property);
                    for (DynamicObject object : dynamicObjectCollection) {
                        DataEntityState mulEntityState = object.getDataEntityState();
                        mulEntityState.setBizChanged(0, false);
                        mulEntityState.setBizChanged(1, false);
                        mulEntityState.setBizChanged(2, false);
                    }
                }
            }
        }
        getModel().getDataChanged();
    }

    /**
     * 保存失败重置草稿的状态
     */
    private void resetDraftStatus() {
        // Only bills already stored are reloaded; a new bill keeps the flag set before the save.
        // Example: a stored draft (isdraft true) set to "0" by a failed manual save gets true
        // back.
        boolean isDraft = getModel().getDataEntity().getBoolean("isdraft");
        if (getModel().getDataEntity().getDataEntityState().getFromDatabase()) {
            QFilter filter = new QFilter("id", "=", getModel().getDataEntity().getLong("id"));
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_canddecapprbill");
            DynamicObject[] dys = helper.load("isdraft", new QFilter[]{filter});
            if (!ArrayUtils.isEmpty(dys)) {
                boolean isDraftFromDb = dys[0].getBoolean("isdraft");
                if (isDraftFromDb != isDraft) {
                    this.getModel().setValue("isdraft", isDraftFromDb);
                }
            }
        }
    }

    /**
     * 跳过权限检查的操作选项
     *
     * @return OperateOption对象，包含跳过权限检查的变量值
     */
    private OperateOption getSkipPermOperateOption() {
        // Sets the right flag and both data-permission skip flags; used only when re-invoking
        // match or calculate from a workflow page.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", Boolean.TRUE.toString());
        option.setVariableValue("skipCheckDataPermission", Boolean.TRUE.toString());
        option.setVariableValue("skipCheckSpecialDataPermission", Boolean.TRUE.toString());
        return option;
    }

    /**
     * 单据类型改变时，初始化默认值
     */
    private void onBillTypeChange() {
        // Applies the new bill type's non-null defaults inside one init block: first header
        // fields, then the same keys on every detail row whose entry type defines them. Basedata
        // values always go through the helper; plain values fill only empty fields. With no rows,
        // the entry pass is skipped.
        IDataModel model = this.getModel();
        DynamicObject billTypeObj = model.getDataEntity().getDynamicObject("billtype");
        Map<String, Object> defaultValueMap = CandidateBillHelper.getBillTypeDefaultValue(billTypeObj);
        if (CollectionUtils.isEmpty(defaultValueMap)) {
            return;
        }
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("hcdm_canddecapprbill");
        DataEntityPropertyCollection mainProperties = mainType.getProperties();
        Set<String> mainPropKeys = mainType.getFields().keySet();

        DynamicObjectCollection entryEntity = model.getDataEntity().getDynamicObjectCollection("entryentity");
        DataEntityPropertyCollection entryProperties = null;
        if (!CollectionUtils.isEmpty(entryEntity)) {
            entryProperties = entryEntity.getDynamicObjectType().getProperties();
        }
        Map<String, Object> nonNullDefaults = defaultValueMap.entrySet().stream()
            .filter(e -> e.getValue() != null)
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        model.beginInit();
        for (Map.Entry<String, Object> entry : nonNullDefaults.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (!mainPropKeys.contains(key)) {
                continue;
            }
            IDataEntityProperty property = mainProperties.get(key);
            if (property instanceof BasedataProp) {
                CandidateBillHelper.handleBasedataProp(model.getDataEntity(), key, value,
                    ((BasedataProp)property).getBaseEntityId());
            } else if (model.getDataEntity().get(key) == null) {
                model.setValue(key, value);
            }
        }
        if (!CollectionUtils.isEmpty(entryEntity) && entryProperties != null) {
            int entryRowCount = model.getEntryRowCount("entryentity");
            for (Map.Entry<String, Object> entry : nonNullDefaults.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                IDataEntityProperty property = entryProperties.get(key);
                if (property == null) {
                    continue;
                }
                for (int i = 0; i < entryRowCount; i++) {
                    DynamicObject entryRow = entryEntity.get(i);
                    if (property instanceof BasedataProp) {
                        CandidateBillHelper.handleBasedataProp(entryRow, key, value,
                            ((BasedataProp)property).getBaseEntityId());
                    } else if (entryRow.get(key) == null) {
                        model.setValue(key, value, i);
                    }
                }
            }
        }
        model.endInit();
        this.getView().updateView();
    }

    /**
     * 锁定单据类型字段
     */
    private void setBillTypeLock() {
        // Sends a metadata patch for the billtype control and pushes it to the client with
        // sendFormAction during bind.
        Map<String, Object> mapLock = new HashMap<String, Object>();
        mapLock.put("l", 52);
        this.getView().updateControlMetadata("billtype", mapLock);
        this.getView().sendFormAction(this.getView());
    }

    /**
     * Runs the requested adjustment steps in a fixed order, whatever order the EnumSet lists them
     * in. Empty rows return an empty list with no side effects, not even a total refresh. After
     * calculation, message priorities are lowered, results are written back, messages are shown,
     * and empty-item rows are removed only when the full match ran.
     */
    private List<String> executeSteps(
        final List<Integer> rows,
        final EnumSet<AdjStep> steps,
        final AdjAutoExecuteContext ctx) {
        if (rows == null || rows.isEmpty()) {
            return Collections.emptyList();
        }
        Map<String, Map<String, Object>> data = getRowParamMap(rows, ctx.getQueryFields(), MSG_DISPLAY_FIELDS);
        Map<String, Object> commonParams = getCommonParam(ctx);
        // The person query replaces the data map, so the later steps work on its output.
        if (steps.contains(AdjStep.ONE_QUERY_PERSON)) {
            data = PersonAdjHelper.queryPersonData(data, commonParams);
        }
        if (steps.contains(AdjStep.TWO_QUERY_LAST_SALARY)) {
            PersonAdjHelper.queryLastDecAdjSalary(data, commonParams);
        }
        if (steps.contains((AdjStep.THREE_MATCH))) {
            PersonAdjHelper.matchStdTable(data, commonParams);
        }
        // Grade-rank and standard-amount sub-matches run only when the full match is not
        // requested.
        if (steps.contains(AdjStep.THREE_SUB_MATCH_GRADE_RANK) && !steps.contains(AdjStep.THREE_MATCH)) {
            PersonAdjHelper.matchGradeRank(data, commonParams);
        }
        if (steps.contains(AdjStep.THREE_SUB_MATCH_STD_AMOUNT) && !steps.contains(AdjStep.THREE_MATCH)) {
            PersonAdjHelper.matchStdAmount(data, commonParams);
        }
        if (steps.contains(AdjStep.FOUR_RECALC_AMOUNT)) {
            PersonAdjHelper.recalcAmountFields(data, commonParams);
        }
        if (steps.contains(AdjStep.FIVE_CALCULATE)) {
            PersonAdjHelper.calculate(data, commonParams);
            // When the full match and calculation run together, ERROR_012, ERROR_013 and ERROR_014
            // are always lowered, in addition to whatever the context asks for.
            if (steps.contains(AdjStep.THREE_MATCH)) {
                lowerMessagePriority(data, commonParams, ImmutableSet.of(
                    PersonAdjBizMsg.ERROR_013,
                    PersonAdjBizMsg.ERROR_012,
                    PersonAdjBizMsg.ERROR_014));
            }
        }
        lowerMessagePriority(data, commonParams, ctx.getIgnoreErrorMessages());
        if (ctx.isSetValueByMap()) {
            setEntryValueByMap(data, rows, ctx.getUpdateFields(), ctx.isSetValueOnError(), ctx.getResultCalFunction());
        }

        // Messages are generated after the write-back, using the priority from the bill's loglevel
        // field when the form has one.
        List<String> errorMsg = generatePipelineErrorMsg(data, commonParams);
        if (ctx.isShowMessage()) {
            PersonAdjHelper.showTips(errorMsg, ctx.getOperateName(),
                ResManager.loadKDString("数据校验失败", "ApplyBillEdit_3", SWC_HCDM_FORM_PLUGIN),
                this.getView(), ctx.isShowSuccessMsg());
        }

        if (steps.contains(AdjStep.THREE_MATCH)) {
            deleteEmptyItemRow(data, ctx.isDeleteEmptyItemRow());
        }
        this.calTotalAmount();
        this.getView().updateView("entryentity");
        return errorMsg;
    }

    /**
     * Scans every row, not only the processed ones, and looks each up by union key. Rows whose
     * result carries an ERROR-level ERROR_009 are deleted in one batch of ascending indexes.
     */
    private void deleteEmptyItemRow(final Map<String, Map<String, Object>> data, final boolean deleteEmptyItemRow) {
        if (!deleteEmptyItemRow || CollectionUtils.isEmpty(data)) {
            return;
        }
        final List<Integer> deleteList = new ArrayList<>(10);
        DynamicObjectCollection dys = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        long billId = this.getModel().getDataEntity().getLong("id");
        long stdScmId = this.getModel().getDataEntity().getLong("stdscm.sourcevid");
        for (int i = 0; i < dys.size(); i++) {
            DynamicObject entryDy = (DynamicObject) dys.get(i);
            long itemId = entryDy.getLong("standarditem.id");
            String unionKey = CandidateDecApprovalBillServiceHelper.getUnionKey(billId, stdScmId, itemId);
            Map<String, Object> dataMap = data.get(unionKey);
            if (dataMap != null) {
                List<PersonAdjErrorEntity> msgList = (List<PersonAdjErrorEntity>) MapUtils.getObject(dataMap, "_errorMsgList", Collections.emptyList());
                boolean shouldDelete = msgList.stream()
                        .filter(item -> PersonAdjMsgLevel.ERROR == item.getMsgLevel())
                        .anyMatch(item -> PersonAdjBizMsg.ERROR_009 == item.getErrorMsg());
                if (shouldDelete) {
                    deleteList.add(i);
                }
            }
        }
        if (!deleteList.isEmpty()) {
            int[] delIndexArr = deleteList.stream().mapToInt(item -> {
                return item;
            }).sorted().toArray();
            this.getModel().deleteEntryRows("entryentity", delIndexArr);
        }
    }

    private void lowerMessagePriority(final Map<String, Map<String, Object>> matchResult,final Map<String, Object> commonParams, final Set<PersonAdjBizMsg> messagesSet) {
        PersonAdjHelper.lowerMessagePriority(matchResult, messagesSet);
    }

    private List<String> generatePipelineErrorMsg(final Map<String, Map<String, Object>> matchResult, final Map<String, Object> commonParams) {
        // Uses the header loglevel as the minimum priority when the entity type defines that
        // property, otherwise business-tip priority. Messages from all rows are flattened, with
        // duplicates removed in first-seen order.
        DynamicObject entity = this.getModel().getDataEntity();
        boolean isContainLogLevel = entity.getDataEntityType().getProperties().containsKey("loglevel");
        int msgPriority = PersonAdjMsgShowPriority.BIZ_TIPS.getLevel();
        if (isContainLogLevel) {
            msgPriority = entity.getInt("loglevel");
        }
        final Map<String, List<String>> msgResult = PersonAdjHelper.generateErrorMsg(matchResult, commonParams, "hcdm_canddecapprbill", msgPriority);
        final List<String> msgList = new ArrayList<String>(10);
        msgResult.values().stream().forEach(tempList -> {
            if (!CollectionUtils.isEmpty((Collection)tempList)) {
                msgList.addAll(tempList);
            }
        });
        return msgList.stream().distinct().collect(Collectors.toList());
    }

    /**
     * Unless values are also written on error, results whose message list holds any ERROR-level
     * entry are dropped, so those rows keep their old values. Results are matched to rows by union
     * key, and the ignored-field flags are cleared afterwards so pipeline writes don't mark the
     * bill as changed.
     */
    @SuppressWarnings("unchecked")
    private void setEntryValueByMap(
            final Map<String, Map<String, Object>> resultMap,
            final List<Integer> rows,
            final Set<String> fields,
            final boolean isSetValueWhenError,
            final Function<Map<String, Object>,Object> resultCalFunction
    ) {
        final Map<String, DynamicObject> rowMap = getRowMap(rows);
        final Map<String, Map<String, Object>> tempMap = new HashMap<>(16);
        resultMap.forEach((key, dataMap) -> {
            if (isSetValueWhenError) {
                tempMap.put(key, dataMap);
                return;
            }
            final List<PersonAdjErrorEntity> msgList = (List<PersonAdjErrorEntity>) MapUtils.getObject(dataMap, "_errorMsgList");
            if (CollectionUtils.isEmpty(msgList)) {
                tempMap.put(key, dataMap);
                return;
            }
            boolean isContainError = false;
            for (PersonAdjErrorEntity msg : msgList) {
                if (msg.getMsgLevel() == PersonAdjMsgLevel.ERROR) {
                    isContainError = true;
                    break;
                }
            }
            if (!isContainError) {
                tempMap.put(key, dataMap);
            }
        });
        CandidateBillHelper.setEntryValueByMap(tempMap, rowMap, fields, resultCalFunction);
        this.getView().updateView("entryentity");
        this.ignoredDataChanged();
    }

    private Map<String, DynamicObject> getRowMap(final List<Integer> rows) {
        // Keys each listed row by union key. Two rows with the same item id share a key, and the
        // later row replaces the earlier one in the map.
        final Map<String, DynamicObject> matchParam = new HashMap<String, DynamicObject>(16);
        if (CollectionUtils.isEmpty(rows)) {
            return matchParam;
        }
        final long billId = this.getModel().getDataEntity().getLong("id");
        final long stdScmId = this.getModel().getDataEntity().getLong("stdscm.sourcevid");
        final DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        for (final int selectedRow : rows) {
            final DynamicObject tempRow = (DynamicObject) entryEntity.get(selectedRow);
            final String key = this.genMatchKey(tempRow, billId, stdScmId);
            matchParam.put(key, tempRow);
        }
        return matchParam;
    }

    private String genMatchKey(final DynamicObject tempRow, final long billId, final long stdScmId) {
        final long itemId = tempRow.getLong("standarditem.id");
        return CandidateDecApprovalBillServiceHelper.getUnionKey(billId, stdScmId, itemId);
    }

    /**
     * 获取每行构造的参数
     */
    private Map<String, Map<String, Object>> getRowParamMap(
            final List<Integer> rows,
            final Set<String> fields,
            final Set<String> extFields) {
        // Row parameters come from the same match-parameter builder as the buttons; "id" is
        // removed from each row map afterwards.
        if (CollectionUtils.isEmpty(rows)) {
            return Collections.emptyMap();
        }

        final Set<String> excludeFields = ImmutableSet.of("id");
        final DynamicObject dataEntity = getModel().getDataEntity(true);
        final Map<String, Map<String, Object>> result = CandidateDecApprovalBillServiceHelper.getMatchParams(Collections.singletonList(dataEntity),
                rows.stream().mapToInt(Integer::intValue).toArray(),
                fields);
        result.values().forEach(map -> excludeFields.forEach(map::remove));
        return result;
    }

    /**
     * 获取通用参数
     *
     * @param ctx 上下文
     */
    private Map<String, Object> getCommonParam(final AdjAutoExecuteContext ctx) {
        // A null user-filled set becomes an empty set. Permission checks are flagged as ignorable
        // on workflow pages, and the attribution type comes from the current adjustment reason.
        final Set<String> userFilledFields = ctx.getUserFilledFields();
        final Map<String, Object> commonParam = new HashMap<>(16);
        commonParam.put("baseEntityId", "hcdm_canddecapprbill");
        commonParam.put("userFilledFields", userFilledFields == null ? new HashSet<>(16) : userFilledFields);
        commonParam.put("opName", ctx.getOperateName());
        commonParam.put("isIgnorePermValidate", CommonHcdmBizHelper.isFromWfPage(this.getView().getFormShowParameter()));
        commonParam.put("attributionType", this.getModel().getDataEntity().getString("salaryadjrsn.attributiontype"));
        commonParam.put("triggerField", ctx.getTriggerField());
        return commonParam;
    }

    private Object getFieldValue(final DynamicObject row, final String field) {
        return CommonHcdmBizHelper.getFieldValue(row, field);
    }

    /**
     * 清空值
     */
    private void clearEntryFields(
        final List<String> fields,
        final List<Integer> rowIndexList) {
        // Sets only fields that exist on the entry type, so names from DecAdjFieldManager that the
        // entry type lacks are skipped. All writes happen in one init block.
        if (CollectionUtils.isEmpty(fields) || CollectionUtils.isEmpty(rowIndexList)) {
            return;
        }

        final DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("entryentity");
        final DataEntityPropertyCollection properties = entryEntity
                .getDynamicObjectType()
                .getProperties();
        final IDataModel model = this.getModel();
        model.beginInit();
        for (final String field : fields) {
            if (properties.containsKey(field)) {
                for (final Integer rowIndex : rowIndexList) {
                    model.setValue(field, null, rowIndex);
                }
            }
        }
        model.endInit();
    }
}
