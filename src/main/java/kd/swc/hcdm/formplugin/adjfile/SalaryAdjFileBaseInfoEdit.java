/*
 * Backs the basic-information edit page of a salary adjustment file (hcdm_adjfileinfo). It narrows
 * F7 lookups for the employee, posting, employee group, salary structure and standard salary table
 * fields. Field-change handlers keep related fields in step: management department with the escrow
 * flag, salary structure with the standard table, and the employee posting with department and
 * effective date. These handlers use beginInit/endInit and page-cache flags so that one change
 * does not set off its own handler again. The saveafteraudit operation is gated by a certificate
 * check, and after a successful save the page reloads and its parent and summary pages refresh.
 */
package kd.swc.hcdm.formplugin.adjfile;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.IBaseDataService;
import kd.hr.hbp.bussiness.cert.HRCertCommonHelper;
import kd.hr.hbp.bussiness.cert.HRCertNoticeTypeEnum;
import kd.hr.hbp.common.util.DomainFactory;
import kd.swc.hcdm.business.domain.adjapplication.service.AdjFileApplicationService;
import kd.swc.hcdm.business.domain.salaryadjfile.AdjFileCacheHelper;
import kd.swc.hcdm.business.domain.salaryadjfile.AdjFileCertCommonHelper;
import kd.swc.hcdm.business.domain.salaryadjfile.SalaryAdjFileHelper;
import kd.swc.hcdm.common.enums.AdjFileDataSourceEnum;
import kd.swc.hsbp.business.datachanged.BizChangedHelper;
import kd.swc.hsbp.business.employee.EmployeeHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCCertCommonHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;

/**
 * @Description 薪酬档案-基本信息编辑
 */
public final class SalaryAdjFileBaseInfoEdit extends AbstractSalaryAdjFileBaseEdit implements BeforeF7SelectListener, Consumer<BeforeF7ViewDetailEvent> {
    private final static String KEY_EMPLOYEE = "employee";
    private static final String KEY_ASSIGNMENT = "assignment";
    private static final String KEY_EMPPOSORGREL = "empposorgrel";
    /**
     * Callback id that confirmCallBack routes to confirmAfterChangePerson, which restores or
     * recomputes the person-related fields.
     */
    private static final String CALLBACKID_MYMESSAGE = "callbackid_employee";
    private static final String EMPGROUP = "empgroup";
    private static final String MANAGE_ADMIN_ORG = "manageadminorg";
    private static final String POSITION_PERSON = "personfield";
    private static final String SAVE_AFTERAUDIT = "saveafteraudit";
    /**
     * Callback id of the confirm raised by onEmpPosOrgRelChanged; confirmCallBack routes it to
     * onConfirmAfterChangeEmpPosOrgRel.
     */
    public static final String CALLBACK_EMPPOSORGREL_CHANGED = "CALLBACK_EMPPOSORGREL_CHANGED";
    /**
     * Page-cache key set when the user declines a posting change. The next posting change event
     * finds it, removes it and skips the confirm, so writing the old posting back does not raise
     * the dialog a second time.
     */
    public static final String CACHE_IS_CANCEL_WRITE_BACK = "CACHE_IS_CANCEL_WRITE_BACK";
    /**
     * Domain service used only by accept, to find the standard table versions referenced by the
     * current file.
     */
    private AdjFileApplicationService adjFileApplicationService = DomainFactory.getInstance(AdjFileApplicationService.class);
    /**
     * Page-cache flag put to "true" just before the page closes after a new file is saved.
     */
    private static final String IS_CONTINUE_CLOSE = "is_continue_close";
    private static final String CALLBACKID_CONTINUE_UPDATEPERSON = "callbackid_continue_updateperson";

    private static final Log logger = LogFactory.getLog(SalaryAdjFileBaseInfoEdit.class);
    /**
     * Page-cache key put to "true" by confirmAfterChangePerson before it writes the cached old
     * values back into the model.
     */
    private static final String IS_SET_OLD_VALUE = "isSetToOldValue";

    /**
     * Key of the advanced field panel toolbar: it gets a click listener here and opButtonControl
     * hides it on new files.
     */
    private static final String KEY_ADVYOOLBAR = "advtoolbar";

    @Override
    public void registerListener(EventObject event) {
        // The super registration runs first so that the base plugin's listeners stay in place.
        // This plugin then adds the toolbar click and the F7 hooks.
        super.registerListener(event);
        // 注册关联高级字段面板按钮
        this.addClickListeners(KEY_ADVYOOLBAR);

        // 注册基础数据F7过滤
        ArrayList<String> basedataEditList = Lists.newArrayList("empgroup", "salarystructure", "stdscm", "assignment", "country", "empposorgrel", "employee");
        // Each key must name a BasedataEdit control on the form, because
        // registerBeforeF7ForBasedataEdit casts the control without a type check.
        registerBeforeF7ForBasedataEdit(basedataEditList);
        ((BasedataEdit) getControl("stdscm")).addBeforeF7ViewDetailListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Adds query filters to the lookup, or cancels it, depending on which basedata field
        // opened it. Fields not listed in the switch get no extra filter.
        IDataEntityProperty property = event.getProperty();
        List<QFilter> qFilters = event.getCustomQFilters();
        switch (property.getName()) {
            case EMPGROUP:
                // Asks the hbss service for the employee group ids allowed for app "hcdm" and
                // limits the lookup to those ids. The null check on qFilters guards only the add.
                List<Long> empgoupIds = (List<Long>) SWCMServiceUtils.invokeHRMPService("hbss", "IHBSSService", "getEmpgroupByAppNumber", new Object[]{"hcdm"});
                QFilter qFilter = new QFilter("id", "in", empgoupIds);
                if (qFilters != null) {
                    qFilters.add(qFilter);
                }
                break;
            case "salarystructure":
                //先选择薪酬管理属地，再选择薪酬结构
                DynamicObject dataEntity = getModel().getDataEntity();
                // getLong yields 0 when no country is chosen. In that case the lookup is cancelled
                // with a tip, because structures are filtered by the file's country.
                long countryId = dataEntity.getLong("country.id");
                if (countryId != 0L) {
                    QFilter filter = new QFilter("country.id", "=", countryId);
                    if (qFilters != null) {
                        qFilters.add(filter);
                    }
                } else {
                    event.setCancel(true);
                    getView().showTipNotification(ResManager.loadKDString("请先选择薪酬管理属地。", "SalaryAdjFileAddNewPlugin_4", "swc-hcdm-formplugin", new Object[0]));
                }
                break;
            case "stdscm":
                // The standard table lookup has the same country requirement. Once that is met,
                // addStdScmPermFilter adds the country, organisation and structure filters.
                countryId = getModel().getDataEntity().getLong("country.id");
                if (countryId == 0L) {
                    event.setCancel(true);
                    getView().showTipNotification(ResManager.loadKDString("请先选择薪酬管理属地。", "SalaryAdjFileAddNewPlugin_4", "swc-hcdm-formplugin", new Object[0]));
                } else {
                    addStdScmPermFilter(event);
                }
                break;
            case "empposorgrel":
                // New files get no posting filter. Saved files without an assignment (id 0) get
                // none either. Otherwise only postings under the file's assignment are offered.
                OperationStatus statusForEmpposorgrel = this.getView().getFormShowParameter().getStatus();
                if (OperationStatus.ADDNEW == statusForEmpposorgrel) {
                    break;
                }
                DynamicObject fileDyForEmpposorgrel = this.getModel().getDataEntity();
                Long assignmentIdForEmpposorgrel = fileDyForEmpposorgrel.getLong("assignment.id");
                if (assignmentIdForEmpposorgrel == 0L) {
                    break;
                }
                // 只能选择当前兼任记录下的任职
                event.getCustomQFilters().add(new QFilter(KEY_ASSIGNMENT, "=", assignmentIdForEmpposorgrel));
                break;
            case KEY_EMPLOYEE:
                // Fetches the current user's data rule for the empposorgrel property of
                // hcdm_adjfileinfo. A null result means no rule applies, and no filter is added.
                QFilter empposFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(RequestContext.get().getCurrUserId(), this.getCheckRightAppId("0VO5EV13=I9W"), "hcdm_adjfileinfo", KEY_EMPPOSORGREL, "47156aff000000ac");
                if (empposFilter != null) {
                    // The rule is written against the posting entity's own fields. Prefixing the
                    // top-level property and every nested filter property with
                    // "hsbs_empposorgrel." lets it be applied to the employee lookup; for example,
                    // "adminorg" becomes "hsbs_empposorgrel.adminorg".
                    empposFilter.__setProperty("hsbs_empposorgrel." + empposFilter.getProperty());
                    for (QFilter.QFilterNest tmpFilter : empposFilter.getNests(true)) {
                        QFilter filter = tmpFilter.getFilter();
                        tmpFilter.getFilter().__setProperty("hsbs_empposorgrel." + filter.getProperty());
                    }
                }
                if (empposFilter != null) {
                    event.getCustomQFilters().add(empposFilter);
                }
                break;
            default:
                break;

        }

    }

    private OperationStatus getOperationStatus() {
        return getView().getFormShowParameter().getStatus();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only saveafteraudit is checked, and only when no earlier handler has already cancelled
        // it.
        FormOperate source = (FormOperate) args.getSource();
        // 操作标识
        String operateKey = source.getOperateKey();
        switch (operateKey) {
            case SAVE_AFTERAUDIT: {
                if (!args.isCancel()) {
                    SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hcdm_adjfileinfo");
                    QFilter filter = new QFilter("id", "=", getModel().getDataEntity().getPkValue());
                    QFilter[] filters = {filter};
                    //获取档案；
                    DynamicObject[] adjFileDys = serviceHelper.queryOriginalArray("employee,employee.id," +
                        "employee.globalperson.id", filters);

                    List<Long> globalPersonIds = new ArrayList<>(10);
                    for (DynamicObject adjFileDy : adjFileDys) {
                        globalPersonIds.add(adjFileDy.getLong("employee.globalperson.id"));
                    }
                    Map<String, Object> veryfiResult = null;
                    //走证件校验
                    try {
                        // A KDBizException from the check cancels the operation, opens the encode
                        // notice form with the exception message, and is rethrown so the failure
                        // reaches the caller.
                        veryfiResult = AdjFileCertCommonHelper.verifyCertByGlobalPersonIds(globalPersonIds);
                    } catch (KDBizException ex) {
                        // 取消已发生的操作
                        args.setCancel(true);
                        String noticeType = HRCertNoticeTypeEnum.ENCODE.getName();
                        // 打开编码界面
                        this.getView().showForm(HRCertCommonHelper.getFormShowParameter(
                            noticeType, null, ex.getMessage()));
                        throw ex;
                    }
                    Set<Long> failList = (Set<Long>) veryfiResult.get("failList");
                    String message = (String) veryfiResult.get("message");
                    // The "msg" map carries showMessageType. Type "1" with a non-empty message
                    // forbids saving, so the operation is cancelled and the forbidden notice
                    // opens. Other outcomes let the save continue, and afterDoOperation shows any
                    // warning tip.
                    String showMessageType =
                        (String) ((Map<Object, Object>) veryfiResult.get("msg")).get("showMessageType");
                    // 1：禁止保存
                    if (SWCStringUtils.equals("1", showMessageType) && SWCStringUtils.isNotEmpty(message)) {
                        // 取消已发生的操作
                        args.setCancel(true);
                        this.getView().showForm(HRCertCommonHelper.getFormShowParameter(
                            HRCertNoticeTypeEnum.FORBIDDEN.getName(), null, null)
                        );
                    }
                }
            }
            break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // The base plugin handles the result first. The cases below only adjust this page and its
        // related views.
        super.afterDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        // 操作标识
        String operateKey = source.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        switch (operateKey) {
            case "edit":
                // 编号不可再编辑
                getView().setEnable(Boolean.FALSE, new String[]{"bsled"});
                break;
            case "save":
                if (operationResult != null && operationResult.isSuccess()) {
                    // The customStatus parameter marks a page opened to create a file. After such
                    // a save, the new id goes back to the parent and the page closes, unless the
                    // original operation was saveandnew, in which case the page stays open for the
                    // next entry.
                    String customStatus = (String) getView().getFormShowParameter().getCustomParam("customStatus");

                    // 保存新增
                    if (OperationStatus.ADDNEW.name().equals(customStatus)) {
                        String oriOperationKey = (String) source.getOption().getVariableValue("oriOperationKey", "");
                        if (!SWCStringUtils.equals(oriOperationKey, "saveandnew")) {
                            getView().returnDataToParent(getModel().getDataEntity().getLong("id"));
                            // The close flag is cached before close() is called.
                            getView().getPageCache().put(IS_CONTINUE_CLOSE, "true");
                            getView().close();
                        }
                    }
                    // 修改或查看状态，刷新汇总页面
                    else {
                        // Saves of existing files keep the page open and only refresh the summary
                        // page.
                        refreshSummaryPage();
                    }
                }
                break;
            case SAVE_AFTERAUDIT:
                if (operationResult != null && operationResult.isSuccess()) {
                    // newPkId is the primary key of the version the operation produced. The page
                    // reloads to it, and refreshCurrentPage does nothing when the key is absent.
                    Object salaryFileVidNew = source.getOption().getVariableValue("newPkId", null);
                    refreshCurrentPage(salaryFileVidNew);
                    refreshSummaryPage();
                    SWCCertCommonHelper.showWarningOrErrorTip("0VO5EV13=I9W", "hcdm_adjfileinfo", getView());
                    // The parent view is refreshed as well, and sendFormAction pushes that refresh
                    // to the client.
                    if (getView().getParentView() != null) {
                        getView().getParentView().invokeOperation("refresh");
                        getView().sendFormAction(getView().getParentView());
                    }
                }
                break;
        }
    }

    private void refreshSummaryPage() {
        // Finds the summary page under the parent view using the page id kept by
        // AdjFileCacheHelper. If that page is no longer open, nothing is refreshed.
        IFormView parentView = getView().getParentView();
        if (parentView == null) {
            return;
        }
        IFormView summaryView = parentView.getView(AdjFileCacheHelper.getSummaryPageCache());
        if (summaryView != null) {
            summaryView.invokeOperation("refresh");
            getView().sendFormAction(summaryView);
        }
    }

    /**
     * 使用新版本信息，刷新当前页面
     */
    private void refreshCurrentPage(final Object newPkId) {
        if (newPkId == null) {
            return;
        }
        // The new key is set on the show parameter and cached before load, so the cached parameter
        // and the loaded data point to the same version.
        BaseView view = (BaseView) getView();
        BaseShowParameter showParameter = (BaseShowParameter) view.getFormShowParameter();
        showParameter.setPkId(newPkId);
        view.cacheFormShowParameter();
        view.load(newPkId);
    }

    private void empposorgrelUpdatePersonInfo(DynamicObject empPosOrgRel) {
        // A null posting clears every posting-derived field instead.
        if (empPosOrgRel == null) {
            clearPersonRelValue();
            return;
        }
        // 编辑填充为手工录入
        this.getModel().setValue("datasource", AdjFileDataSourceEnum.MANUAL.getCode());
        DynamicObject adminorg = empPosOrgRel.getDynamicObject("adminorg");
        // These setValue calls run outside init mode, so setting manageadminorg raises
        // propertyChanged and changeEscrowStaff re-evaluates the escrow flag.
        this.getModel().setValue("biznumber", empPosOrgRel.getString("number"));
        this.getModel().setValue(KEY_EMPLOYEE, empPosOrgRel.get("employee"));
        this.getModel().setValue("bsed", empPosOrgRel.getDate("startdate"));
        this.getModel().setValue(MANAGE_ADMIN_ORG, adminorg);

    }

    /**
     * 基本信息清空
     */
    private void clearPersonRelValue() {
        IDataModel dataModel = getModel();
        // Init mode keeps the clears from raising propertyChanged. In particular, clearing
        // empposorgrel here does not re-enter onEmpPosOrgRelChanged.
        dataModel.beginInit();
        // 清空职务
        this.getModel().setValue("job", null);
        // 清空人员岗位关系
        this.getModel().setValue(KEY_EMPPOSORGREL, null);
        this.getModel().setValue("biznumber", null);
        // 清空任职岗位
        this.getModel().setValue("position", null);
        // 清空人员岗位兼任记录
        this.getModel().setValue(KEY_ASSIGNMENT, null);
        // 清空行政组织
        this.getModel().setValue("adminorg", null);
        // 清空生效日期
        this.getModel().setValue("bsed", null);
        this.getModel().setValue(MANAGE_ADMIN_ORG, null);
        dataModel.endInit();
        getView().updateView();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        IDataEntityProperty property = args.getProperty();
        // Only the first change in the set is examined, because these are single-value header
        // fields.
        ChangeData changeData = args.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();

        IDataModel model = getModel();
        String name = property.getName();
        switch (name) {
            case MANAGE_ADMIN_ORG:
                // manageadminorg and escrowstaff drive each other. The selectAdminorgChangeEscrow
                // cache flag stops setManageAdminOrg from clearing a department the user has just
                // picked.
                changeEscrowStaff();
                break;
            case "escrowstaff":
                setManageAdminOrg();
                break;
            case "salarystructure":
                doSalaryStructure();
                break;
            case "stdscm":
                onStdScmChanged(newValue, oldValue);
                break;
            case "country":
                //清空薪酬结构
                model.setValue("salarystructure", null);
                break;
            case KEY_EMPPOSORGREL:
                onEmpPosOrgRelChanged(args);
                break;
            case KEY_ASSIGNMENT:
                break;
            case KEY_EMPLOYEE:
                break;
            default:
                break;
        }
    }

    private void onStdScmChanged(Object newValue, Object oldValue) {
        // Fills the salary structure only when every entry of the chosen standard table points to
        // one structure, and that structure belongs to the file's country.
        DynamicObject stdScm = (DynamicObject) newValue;
        DynamicObject entity = this.getModel().getDataEntity(true);
        DynamicObject country = entity.getDynamicObject("country");
        if (newValue == null || country == null) {
            //标准薪酬表或薪酬管理属地为空时，不填充薪酬结构
            return;
        }
        DynamicObjectCollection entryEntity = stdScm.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(entryEntity)) {
            //没有薪酬结构分录时不填充
            return;
        }
        // For example, entries with structure ids 5 and 5 give the set {5}, which is filled in.
        // Ids 5 and 7 give a set of size 2, and nothing is filled in.
        Set<Long> structIds = entryEntity.stream().map(item -> item.getLong("salstructurent.id")).collect(Collectors.toSet());
        if (structIds.size() == 1) {
            Long structId = structIds.stream().findFirst().get();
            DynamicObject struct = new SWCDataServiceHelper("hcdm_salaystructure").queryOriginalOne("id,country.id", structId);
            if (struct != null && struct.getLong("country.id") == country.getLong("id")) {
                // Init mode keeps doSalaryStructure from firing and overwriting the standard table
                // just chosen. updateView is then needed because values set in init mode are not
                // redrawn on their own.
                this.getModel().beginInit();
                this.getModel().setValue("salarystructure", structId);
                this.getModel().endInit();
                this.getView().updateView("salarystructure");
            }
        }
    }


    private void onEmpPosOrgRelChanged(PropertyChangedArgs args) {
        ChangeData changeSet = args.getChangeSet()[0];
        DynamicObject newValue = (DynamicObject) changeSet.getNewValue();
        DynamicObject oldValue = (DynamicObject) changeSet.getOldValue();
        // A cached cancel flag means this event was caused by writing the old posting back. The
        // flag is consumed and only the escrow flag is recomputed.
        String isCancelWriteBack = getView().getPageCache().get(CACHE_IS_CANCEL_WRITE_BACK);
        if (!SWCStringUtils.isEmpty(isCancelWriteBack)) {
            getView().getPageCache().remove(CACHE_IS_CANCEL_WRITE_BACK);
            changeEscrowStaff();
            return;
        }

        // 任职信息
        DynamicObject entity = getModel().getDataEntity();
        DynamicObject manageAdminOrg = entity.getDynamicObject(MANAGE_ADMIN_ORG);
        Date startDate = entity.getDate("bsed");
        // No confirm is needed for a first selection, or when neither a management department nor
        // an effective date has been filled yet.
        if (oldValue == null || (manageAdminOrg == null && startDate == null)) {
            // 首次选择任职时无需弹窗提示
            empposorgrelUpdatePersonInfo(newValue);
            changeEscrowStaff();
            return;
        }

        // By now the model already holds the new posting. The old posting id travels as the
        // confirm's custom value so that a cancel can restore it.
        getView().showConfirm(ResManager.loadKDString("更改员工任职，会更新\u201C员工\u201D、\u201C管理部门\u201D和" +
                "\u201C生效日期\u201D，是否继续？",
            "SalaryAdjFileBaseInfoEdit_4", "swc-hcdm-formplugin", new Object[0]),
            null, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(
                CALLBACK_EMPPOSORGREL_CHANGED, this),
            null, oldValue.getString("id"));
    }

    private void doSalaryStructure() {
        // Asks the helper for the standard table that matches the selected structure, and writes
        // it in init mode so that onStdScmChanged does not fire and write the structure back.
        Long stdscmId = SalaryAdjFileHelper.changeSalaryStructure(getModel().getDataEntity().getLong("salarystructure.id"));
        getModel().beginInit();
        getModel().setValue("stdscm", stdscmId);
        getModel().endInit();
        getView().updateView("stdscm");
    }

    /**
     * 修改了管理部门，托管员工是否默认勾选
     */
    private void changeEscrowStaff() {
        DynamicObject dataEntity = getModel().getDataEntity();
        // Both ids read as 0 when empty. With no management department, the escrow flag is left
        // untouched.
        long belongAdminOrgId = dataEntity.getLong("empposorgrel.adminorg.id");
        long manageAdminOrgId = getModel().getDataEntity().getLong(MANAGE_ADMIN_ORG + ".id");
        if (manageAdminOrgId != 0L) {
            // 管理部门与任职所属部门一致，不托管
            if (belongAdminOrgId == manageAdminOrgId) {
                getModel().setValue("escrowstaff", Boolean.FALSE);
            }
            // 管理部门与任职所属部门不一致，默认托管，并缓存标记
            else {
                SWCPageCache pageCache = new SWCPageCache(this.getView());
                // The flag tells setManageAdminOrg, which runs from the escrowstaff change raised
                // on the next line, that the box was ticked because of a department change.
                pageCache.put("selectAdminorgChangeEscrow", Boolean.TRUE);
                getModel().setValue("escrowstaff", Boolean.TRUE);
            }
        }
    }

    /**
     * 托管员工是否需要设置主体组织
     */
    private void setManageAdminOrg() {
        // 获取是否勾选 托管员工
        Boolean escrowStaff = (Boolean) getModel().getValue("escrowstaff");
        // If escrow is unticked, the management department resets to the posting's department. If
        // it is ticked directly by the user, the department is cleared for a fresh choice; if it
        // was ticked because of a department change, that department is kept.
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        if (!escrowStaff) {
            Long belongAdminOrg = this.getModel().getDataEntity().getLong("empposorgrel.adminorg.id");
            getModel().setValue(MANAGE_ADMIN_ORG, belongAdminOrg);
        } else {
            //不是因切换管理部门而勾选时，清空管理部门
            Boolean selectAdminorgChangeEscrow = pageCache.get("selectAdminorgChangeEscrow", Boolean.class);
            if (selectAdminorgChangeEscrow == null || ((selectAdminorgChangeEscrow != null) && !selectAdminorgChangeEscrow)) {
                getModel().setValue(MANAGE_ADMIN_ORG, null);
            }
            // The flag is removed whenever escrow is ticked, so it affects only the one change
            // that set it.
            pageCache.remove("selectAdminorgChangeEscrow");
        }
    }

    /**
     * 查看标准薪酬表详情
     */
    @Override
    public void accept(BeforeF7ViewDetailEvent beforeF7ViewDetailEvent) {
        // Replaces the default detail view of the standard table field: the built-in view is
        // cancelled and the standard table form opens read-only with extra parameters.
        BasedataEdit base = (BasedataEdit) beforeF7ViewDetailEvent.getSource();
        String key = base.getFieldKey();
        if ("stdscm".equals(key)) {
            beforeF7ViewDetailEvent.setCancel(true);
            DynamicObject adjfileDy = this.getModel().getDataEntity(true);
            Long stdScmId = adjfileDy.getLong("stdscm.id");
            Long adjfileId = adjfileDy.getLong("id");
            BasedataProp property = (BasedataProp) this.getModel().getProperty("stdscm");
            String baseEntityId = property.getBaseEntityId();
            FormShowParameter parameter = new BaseShowParameter();
            FormConfig formConfig = FormMetadataCache.getFormConfig(baseEntityId);
            LocaleString caption = formConfig.getCaption();
            parameter.setCaption(caption.toString());
            // The new form reuses this page's parent form id, so it is attached to the same parent
            // as this page.
            parameter.setParentFormId(this.getView().getFormShowParameter().getParentFormId());
            ((BillShowParameter) parameter).setStatus(OperationStatus.VIEW);
            parameter.getOpenStyle().setShowType(formConfig.getViewShowType());
            // Only non-modal views are given a target, the "tabap" tab container.
            if (formConfig.getViewShowType() != ShowType.Modal) {
                parameter.getOpenStyle().setTargetKey("tabap");
            }
            //取当前的标准薪酬表版本
            if (0L != adjfileId) {
                // A saved file (id non-zero) maps the standard table versions it uses to their
                // current versions, and passes those ids as stdTableId. An unsaved file passes
                // null.
                Set<Long> salaryStdVid = adjFileApplicationService.getSalaryStdVidByFileId(adjfileId);
                Map<Long, Long> stdBOIdMap = BaseDataHisHelper.getCurrentOfVersion("hcdm_salarystandard", salaryStdVid);
                parameter.setCustomParam("stdTableId", stdBOIdMap.values());
            } else {
                parameter.setCustomParam("stdTableId", null);
            }
            // sourceSign is the parent form id followed by "_stdscmhis".
            parameter.setCustomParam("sourceSign", this.getView().getFormShowParameter().getParentFormId() + "_stdscmhis");
            parameter.setFormId(baseEntityId);
            ((BillShowParameter) parameter).setPkId(stdScmId);
            ((BillShowParameter) parameter).setBillStatus(BillOperationStatus.VIEW);
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        // Page styling and the abandoned-posting warning run before data binding, so they are in
        // place when the page first renders.
        opButtonControl();
        checkEmpposgrelAbandoned();
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String isHistoryPage = MapUtils.getString(customParams, "isHistoryPage", "");
        //历史版本查看页面，将id重设为传入的档案boid
        if (SWCStringUtils.isNotEmpty(isHistoryPage)) {
            // On a history version page, the loaded version's id is replaced by the file's own id
            // from the custom parameter. The id falls back to "0" when that parameter is missing.
            String fileId = MapUtils.getString(customParams, "key_custom_param_fileboid", "0");
            this.getModel().setValue("id", Long.parseLong(fileId));
        }
    }

    private void checkEmpposgrelAbandoned() {
        // Only view mode warns. A posting flagged isdeleted triggers an error notice, while the
        // page still loads.
        OperationStatus status = getOperationStatus();
        if (OperationStatus.VIEW.equals(status)) {
            DynamicObject empposorgrel = this.getModel().getDataEntity().getDynamicObject(KEY_EMPPOSORGREL);
            if (!SWCObjectUtils.isEmpty(empposorgrel) && empposorgrel.getBoolean("isdeleted")) {
                this.getView().showErrorNotification(ResManager.loadKDString("档案关联的任职已废弃，请调整。",
                    "SalaryAdjFileBaseInfoEdit_3", "swc-hcdm-formplugin", new Object[0]));
            }
        }
    }


    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        // Removes the change markers for biznumber and datasource from the data entity when the
        // page closes.
        List<String> allNeedShowFieldBorderList = Arrays.asList("biznumber", "datasource");
        BizChangedHelper.operateBizChangedSet(getModel().getDataEntity(true), allNeedShowFieldBorderList,
            BizChangedHelper.OperateEnum.DELETE);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // The base plugin handles its own callbacks first. This switch handles only the two ids
        // defined here.
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        switch (callBackId) {
            case CALLBACKID_MYMESSAGE:
                confirmAfterChangePerson(evt.getResult());
                break;
            case CALLBACK_EMPPOSORGREL_CHANGED:
                onConfirmAfterChangeEmpPosOrgRel(evt);
                break;
        }
    }

    private void onConfirmAfterChangeEmpPosOrgRel(MessageBoxClosedEvent evt) {
        // The custom value holds the old posting id set in onEmpPosOrgRelChanged.
        String customVaule = evt.getCustomVaule();
        MessageBoxResult result = evt.getResult();
        // Yes keeps the new posting and copies its department and start date into manageadminorg
        // and bsed. Any other result caches the cancel flag and writes the old posting back, so
        // the resulting change event skips the confirm.
        if (MessageBoxResult.Yes == result) {
            // 点击确认时，更新相关字段
            DynamicObject entity = this.getModel().getDataEntity();
            this.getModel().setValue(MANAGE_ADMIN_ORG, entity.getLong("empposorgrel.adminorg.id"));
            this.getModel().setValue("bsed", entity.getDate("empposorgrel.startdate"));
        } else {
            // 点击取消时，回显员工岗位关系字段
            getPageCache().put(CACHE_IS_CANCEL_WRITE_BACK, Boolean.toString(true));
            getModel().setValue(KEY_EMPPOSORGREL, customVaule);
        }
    }

    private void confirmAfterChangePerson(MessageBoxResult result) {
        // Cancel restores the employee, posting, assignment, department and effective date from
        // values kept in the page cache under the keys read below. Any other result looks up the
        // employee's current primary posting.
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // 取消时，用缓存的原值回填人员相关字段
        if (result == MessageBoxResult.Cancel) {
            // The old-value flag is set before restoring.
            getPageCache().put(IS_SET_OLD_VALUE, "true");
            getModel().setValue(KEY_EMPLOYEE, pageCache.get(KEY_EMPLOYEE, Long.class));
            getModel().setValue(KEY_EMPPOSORGREL, pageCache.get("empposorgrelId", Long.class));
            getModel().setValue(KEY_ASSIGNMENT, pageCache.get("assignmentId", Long.class));
            getModel().setValue("adminorg", pageCache.get("adminorgId", Long.class));
            getModel().setValue("bsed", pageCache.get("bsed", Date.class));
            // The views are refreshed explicitly after the values are written back.
            getView().updateView(KEY_EMPPOSORGREL);
            getView().updateView(KEY_EMPLOYEE);
            getView().updateView("adminorg");
            getView().updateView("bsed");
        } else {
            setEmpposorgrelByAssignment();
        }
    }

    private void opButtonControl() {
        // 获取当前表单页面的状态
        OperationStatus status = this.getOperationStatus();
        // 当表单页面的状态处于新增状态时
        if (OperationStatus.ADDNEW.equals(status)) {
            // 不显示高级字段面板按钮
            this.getView().setVisible(Boolean.FALSE, KEY_ADVYOOLBAR);
            Map<String, Object> advConApCtrl = new HashMap<>(16);
            // 高级面板控件标题隐藏
            advConApCtrl.put("text", "");
            // 不可折叠
            advConApCtrl.put("collapsible", Boolean.FALSE);
            // 设置切换页面控件间的间距
            Map<String, Object> margin = new HashMap<>(16);
            margin.put("t", "-30px");
            Map<String, Object> styleMargin = new HashMap<>(16);
            styleMargin.put("m", margin);
            // 设置高级面板控件的样式
            advConApCtrl.put("s", styleMargin);
            // 更新高级面板控件的样式
            getView().updateControlMetadata("advconap", advConApCtrl);
            Map<String, Object> fieldPanelApCtrl = new HashMap<>(16);
            // 设置面板的内边距
            Map<String, Object> padding = new HashMap<>(16);
            padding.put("l", "50px");
            // 设置基本信息面板的样式
            Map<String, Object> style = new HashMap<>(16);
            style.put("p", padding);
            fieldPanelApCtrl.put("s", style);
            // 更新基本信息面板的样式
            getView().updateControlMetadata("fs_baseinfo", fieldPanelApCtrl);
            // 设置所有控件都是干净的, 这样就不会引起页面的修改关闭提醒了
            getModel().setDataChanged(Boolean.FALSE);
        }
    }

    private void addStdScmPermFilter(BeforeF7SelectEvent event) {
        // Up to three filters are added, each only when its source field is set: the file's
        // country, the basedata usage range of the file's organisation, and the tables linked to
        // the selected salary structure.
        DynamicObject dataEntity = getModel().getDataEntity();
        long countryId = dataEntity.getLong("country.id");
        if (countryId != 0L) {
            // 标准薪酬表的薪酬管理属地与薪酬档案的薪酬管理属地一致
            event.getCustomQFilters().add(new QFilter("country.id", "in", countryId));
        }
        //按档案的组织过滤标准薪酬表的可用范围
        long orgId = dataEntity.getLong("org.id");
        if (orgId != 0L) {
            IBaseDataService baseDataService = (IBaseDataService) this.getModel().getService(IBaseDataService.class);
            QFilter qFilter = baseDataService.getBaseDataFilter("hcdm_stdscm", orgId);
            event.getCustomQFilters().add(qFilter);
        }
        long salaryStructureId = dataEntity.getLong("salarystructure.id");
        if (0L != salaryStructureId) {
            Map<Long, Set<Long>> stdscmsMap = SalaryAdjFileHelper.getStdscmAllIdsBySalaryStructureIds(Sets.newHashSet(salaryStructureId));
            // When the helper returns no mapping, an id filter with a null value is added in place
            // of the id set.
            if (CollectionUtils.isEmpty(stdscmsMap)) {
                QFilter stdScmQFilter = new QFilter("id", "in", null);
                event.getCustomQFilters().add(stdScmQFilter);
            } else {
                QFilter stdScmQFilter = new QFilter("id", "in", stdscmsMap.get(salaryStructureId));
                event.getCustomQFilters().add(stdScmQFilter);
            }
        }
    }

    private void registerBeforeF7ForBasedataEdit(ArrayList<String> basedataEditList) {
        for (String editControl : basedataEditList) {
            // Every listed key is cast to BasedataEdit and this plugin is registered on it.
            BasedataEdit basedataEdit = (BasedataEdit) getControl(editControl);
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    //按员工查询主兼任记录下最新的有效主任职，并回填到任职字段
    private void setEmpposorgrelByAssignment() {
        Long employeeId = getModel().getDataEntity().getLong(KEY_EMPLOYEE + ".id");
        SWCDataServiceHelper emphelper = new SWCDataServiceHelper("hsbs_empposorgrel");
        QFilter qFilter = new QFilter(KEY_EMPLOYEE + ".id", "=", employeeId);
        // Restricts the query to the employee's primary assignment and primary posting, and adds
        // the validity filter supplied by EmployeeHelper.
        qFilter.and("assignment.isprimary", "=", "1");
        qFilter.and("isprimary", "=", "1");
        qFilter.and(EmployeeHelper.getEmpposValidateFilter());
        DynamicObject[] empArr = emphelper.query(
            "assignment, adminorg, adminorgvid, bsed, employee,enddate,startdate",
            new QFilter[]{qFilter}, "enddate desc,startdate desc");//按照结束和开始时间降序，获取最靠前
        // Takes the first row, or clears the posting when none match. Because this runs outside
        // init mode, the change raises onEmpPosOrgRelChanged.
        if (empArr != null && empArr.length > 0) {
            getModel().setValue(KEY_EMPPOSORGREL, empArr[0]);
        } else {
            getModel().setValue(KEY_EMPPOSORGREL, null);
        }
        getView().updateView(KEY_EMPPOSORGREL);
    }


}
