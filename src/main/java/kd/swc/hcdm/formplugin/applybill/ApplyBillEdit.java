/*
 * Drives the edit form of a salary adjustment bill. On open it moves one plugin to the head of the
 * plugin chain, blocks new rows on the applybillent grid, and registers itself as F7, tab, toolbar
 * and row-data listener. Header edits (bill type, currency, scene, confirm template, effective
 * date) and row edits (standard item, grade, rank, currency, amounts) are routed from
 * propertyChanged to handlers. Most row handlers pass one row index, a set of AdjStep values and
 * an AdjAutoExecuteContext to executeSteps, so one match, recalculation and calculation pipeline
 * serves every edited field. The approval and confirm tabs work as wizard steps, and both end in
 * controlWizardByScm.
 */
package kd.swc.hcdm.formplugin.applybill;
import com.google.common.collect.ImmutableSet;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.Plugin;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.EntryGridSetRowDataConfig;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.embedform.EmbedFormListener;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.DomainFactory;
import kd.sdk.swc.hcdm.common.enums.AdjAttributionTypeEnum;
import kd.swc.hcdm.business.application.helper.CommonHcdmBizHelper;
import kd.swc.hcdm.business.domain.adjapplication.service.AdjApprovalApplicationService;
import kd.swc.hcdm.common.applybill.constants.ApplyBillConstants;
import kd.swc.hcdm.common.applybill.entity.AdjAutoExecuteContext;
import kd.swc.hcdm.common.applybill.enums.AdjStep;
import kd.swc.hcdm.common.applybill.enums.PersonAdjBizMsg;
import kd.swc.hcdm.common.applybill.helper.DecAdjFieldManager;
import kd.swc.hsbp.business.exchangerate.ExchangeRateManager;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCBaseFormPlugin;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.embedform.BeforeShowEmbedFormEvent;
import kd.bos.form.control.embedform.EmbedForm;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.sdk.swc.hcdm.common.enums.StdScmItemApplicationScopeEnum;
import kd.swc.hcdm.business.domain.country.CountryHelper;
import kd.swc.hcdm.business.domain.decadj.common.PersonAdjHelper;
import kd.swc.hcdm.business.domain.decadjrecord.DecAdjRecordHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import org.apache.commons.collections4.MapUtils;
import java.util.Locale;
import java.util.function.Function;
import java.util.stream.Stream;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.swc.hcdm.business.domain.applybill.helper.ApplyBillPersonHelper;
import kd.swc.hcdm.common.applybill.enums.PersonAdjMsgLevel;
import kd.swc.hcdm.common.entity.PersonAdjErrorEntity;
import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;
import java.util.Collection;
import java.util.LinkedHashMap;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hcdm.business.domain.applybill.helper.ApplyBillCertCommonHelper;
import kd.swc.hcdm.common.enums.HCDMErrInfoEnum;
import kd.swc.hsbp.business.area.AreaHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import org.apache.commons.lang3.builder.ToStringBuilder;
import com.google.common.base.Joiner;
import java.util.Optional;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.control.Label;
import kd.sdk.swc.hcdm.business.internal.spi.IHcdmCommonSpiService;
import kd.sdk.swc.hcdm.common.dto.standarditem.StandardItemExistParam;
import kd.sdk.swc.hcdm.common.dto.standarditem.StandardItemExistResult;
import kd.swc.hcdm.business.application.sdkservice.HcdmCommonSpiServiceImpl;
import kd.swc.hcdm.business.domain.applybill.helper.ApplyBillPermCommonHelper;
import kd.swc.hcdm.business.domain.applybill.helper.ApplyBillValidateHelper;
import kd.swc.hcdm.common.entity.adjapprbill.AddFileReturnData;
import java.util.concurrent.atomic.AtomicInteger;
import kd.bos.entity.datamodel.DefaultValueCalculator;
import kd.bos.entity.datamodel.IDefValueProvider;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillTypeDefValueProvider;
import kd.swc.hcdm.business.domain.applybill.helper.ApplyBillCommonHelper;
import kd.swc.hcdm.common.applybill.enums.PersonAdjMsgShowPriority;
import kd.bos.context.RequestContext;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.business.bgtask.TaskResult;
import kd.sdk.hr.hbp.business.helper.timeline.TimelineServiceHelper;
import kd.swc.hcdm.common.entity.adjapprbill.AdjBillProgressBean;
import org.apache.commons.lang3.ObjectUtils;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.swc.hsbp.common.util.SWCListUtils;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import kd.bos.form.control.events.EntryGridSetRowDataEvent;
import kd.swc.hcdm.business.domain.adjapprscm.AdjApprscmHelper;

/**
 * Form plugin that also acts as the listener for tab selection, F7 lookups, embedded forms and
 * entry-grid row data. registerListener hands this same instance to each control, so every
 * callback below shares the plugin's model and view.
 */
public final class ApplyBillEdit extends SWCBaseFormPlugin implements TabSelectListener, BeforeF7SelectListener, EmbedFormListener, EntryGridSetRowDataListener {

    private static final Log LOGGER = LogFactory.getLog(ApplyBillEdit.class);
    private static final String CACHE_KEY_IS_ADD_PERSON_NOW = "CACHE_KEY_IS_ADD_PERSON_NOW";

    /**
     * Tab page keys used both to switch pages from the toolbar and as case labels in tabSelected.
     * They must stay compile-time constants, or the switch labels will not compile.
     */
    private static final String TABPAGE_APPROVAL = "tabpageapproval";
    private static final String TABPAGE_CONFIRM  = "tabpageconfirm";

    /** 发起单据页面打开时，需要求清的数据 **/
    public static final String NEED_CLEAR_FIELD = "needClearField";

    /**
     * Built once for each plugin instance through DomainFactory. In the code shown it is used only
     * when a confirm template changes on a bill whose status is "C".
     */
    private AdjApprovalApplicationService adjApprovalApplicationService = DomainFactory.getInstance(AdjApprovalApplicationService.class);


    /**
     * 参数：是否分录引入
     */
    private static final String IS_ENTRY_IMPORT = "isEntryImport";

    /**
     * 参数：是否显示信息
     */
    private static final String IS_SHOW_MESSAGE = "isShowMessage";

    /**
     * 参数：出错时是否仍设置值
     */
    private static final String IS_SET_VALUE_WHEN_ERROR = "isSetValueWhenError";

    /** 薪酬调整计算结果字段 */
    private static final Set<String> CALCULATE_FIELDS = ImmutableSet.of("salarypercent", "salaryseeprate",
        "overstandardtype", "actualamount", "actualrange", "exratevalue");
    /** 薪酬调整单分录的匹配字段 **/
    private static final Set<String> MATCH_FIELDS = ImmutableSet.of("seq","adjfile", "standarditem",
        "startdate", "enddate", "currency", "salarygrade", "salaryrank", "amount", "preamount", "precurrency","frequency",
            "employee","assignment","entsalaryadjrsn","entsalaryadjrsn.attributiontype");
    /**
     * 消息显示字段
     */
    private static final Set<String> MSG_DISPLAY_FIELDS = ImmutableSet.of("adjfile.number", "employee.name",
            "employee.empnumber", "standarditem.name", "stdscmv.name", "salarystdv.name", "adminorg.name");

    /** 忽略的字段 **/
    private static final String[] ignoredField = { "salarystdv", "salarystdv_id", "stdcoefficientv", "isinpermscope",
            "stdscmv", "stdscmv_id", "graderankshow" };

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        // The base preOpenForm runs first, so the plugin list changed below already holds what the
        // base class set up.
        super.preOpenForm(args);
        Map<String, Object> customParams = args.getFormShowParameter().getCustomParams();

        // 调整单据类型插件提升到最前面，要优于其他插件执行
        args.getFormShowParameter().addCustPlugin(ApplyBillSetBillTypeParamEdit.class.getName());
        // 获取所有plugin，去找到满足条件的plugin
        List<Plugin> plugins = args.getFormShowParameter().getFormConfig().getPlugins();
        // Every configured plugin whose class name matches ApplyBillSetBillTypeParamEdit is
        // collected. The match ignores case, and duplicates are kept.
        List<Plugin> collect = plugins.stream()
            .filter(item -> ApplyBillSetBillTypeParamEdit.class.getName().equalsIgnoreCase(item.getClassName()))
            .collect(Collectors.toList());
        // The matches are removed and then inserted at index 0 in their original relative order.
        // The net effect only moves them to the front of the list: with plugins [A, X, B], where X
        // matches, the list becomes [X, A, B].
        plugins.removeAll(collect);
        plugins.addAll(0, collect);
        // The comma-separated field keys are stored under NEED_CLEAR_FIELD in the form's custom
        // parameters. They are read back from there rather than by this class, so the exact
        // spelling of each key matters.
        customParams.put(NEED_CLEAR_FIELD,
            "suggestminrange,suggestmaxrange,suggestminamount,suggestmaxamount,actualrange,actualamount,issend,reason");
    }

    @Override
    public void initialize() {
        super.initialize();
        // 禁止分录新增行
        EntryGrid entryGrid = this.getControl("applybillent");
        // Setting addRowDisabled on the row-data config means users cannot append rows to
        // applybillent through the grid.
        EntryGridSetRowDataConfig config = new EntryGridSetRowDataConfig();
        config.setAddRowDisabled(true);
        entryGrid.setSetRowDataConfig(config);
    }

    /**
     * 薪酬调整单据分录层面上薪酬信息记录
     **/
    private static final String[] LAST_ADJ_SALARY_KEYS = new String[] {"presalarystdv", "presalarygrade", "presalaryrank",
        "prefrequency", "precurrency", "presalarypercent", "presalaryseeprate", "pregraderankshow", "preamount", "actualamount", "actualrange"};

    @Override
    public void registerListener(EventObject object) {
        // Four header basedata fields register this plugin as their before-F7 listener.
        BasedataEdit salAdjScmEdit =  (BasedataEdit) getView().getControl("salaryadjscm");
        salAdjScmEdit.addBeforeF7SelectListener(this);
        BasedataEdit stdItemEdit =  (BasedataEdit) getView().getControl("stditem");
        stdItemEdit.addBeforeF7SelectListener(this);
        BasedataEdit confirmTplEdit =  (BasedataEdit) getView().getControl("decadjconfirmtpl");
        confirmTplEdit.addBeforeF7SelectListener(this);
        BasedataEdit adjRsnEdit =  (BasedataEdit) getView().getControl("salaryadjrsn");
        adjRsnEdit.addBeforeF7SelectListener(this);
        // standarditem is an entry-level field, unlike the four header fields above. One F7
        // handler therefore serves both header and row lookups.
        BasedataEdit entryStdItemEdit = (BasedataEdit)getView().getControl("standarditem");
        entryStdItemEdit.addBeforeF7SelectListener(this);

        // Tab switches on tabap11 go to tabSelected, which is where the wizard-state control runs.
        Tab tab = (Tab)this.getControl("tabap11");
        tab.addTabSelectListener(this);

        // Clicks on the tbmain toolbar and the matchbar bar both go to itemClick. Operation keys
        // from these bars also reach beforeItemClick.
        Toolbar control = (Toolbar)this.getControl("tbmain");
        control.addItemClickListener(this);

        this.addItemClickListeners("matchbar");
        // 监听分录设置行数据
        EntryGrid entryGrid = this.getControl("applybillent");
        // The plugin subscribes to set-row-data events on applybillent.
        entryGrid.addSetRowDataListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The bill's own id is copied into billid before binding. setDataChanged(false) then
        // clears the dirty flag, so this copy alone does not make the freshly opened bill look
        // edited.
        getModel().setValue("billid",getModel().getValue("id"));
        getModel().setDataChanged(false);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Each of the three operations follows the same rule. When the form was opened from a
        // workflow page, the normal click is cancelled and the same operation key is invoked again
        // with the option from getSkipPermOperateOption. Outside a workflow page the click
        // proceeds unchanged.
        if ("match_stdinfo".equals(evt.getOperationKey())) {
            if (CommonHcdmBizHelper.isFromWfPage(this.getView().getFormShowParameter())) {
                // Cancelling first stops the original click from running alongside the re-invoked
                // operation.
                evt.setCancel(true);
                OperateOption option = getSkipPermOperateOption();
                this.getView().invokeOperation("match_stdinfo", option);
            }
        }  else if ("calculate".equals(evt.getOperationKey())) {
            if (CommonHcdmBizHelper.isFromWfPage(this.getView().getFormShowParameter())) {
                evt.setCancel(true);
                OperateOption option = getSkipPermOperateOption();
                this.getView().invokeOperation("calculate", option);
            }
        } else if ("updatepersoninfo_and_match".equals(evt.getOperationKey())) {
            if (CommonHcdmBizHelper.isFromWfPage(this.getView().getFormShowParameter())) {
                evt.setCancel(true);
                OperateOption option = getSkipPermOperateOption();
                this.getView().invokeOperation("updatepersoninfo_and_match", option);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Only the previous-step and next-step buttons are handled here. Any other item key falls
        // through without effect.
        switch (itemKey){
            case "baritemaplaststep":{
                //用户点击 上一步 按钮
                ((Tab)getControl("tabap11")).activeTab(TABPAGE_APPROVAL);//审批页签的标识 对应Tab控件的key
                break;
            }
            case "baritemaplnextstep":{
                //用户点击{下一步}按钮
                ((Tab)getControl("tabap11")).activeTab(TABPAGE_CONFIRM);//确认页签的标识 对应Tab控件的key
                break;
            }
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // Both wizard pages end in controlWizardByScm. The confirm page first refreshes its own
        // control so the wizard state is applied to current values.
        switch (tabKey){
            case TABPAGE_APPROVAL:{
                //用户点击审批页签
                controlWizardByScm();
                break;
            }
            case TABPAGE_CONFIRM:{
                //用户点击确认页签
                getView().updateView(TABPAGE_CONFIRM);
                //单据状态控制
                controlWizardByScm();
                break;
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String key = args.getProperty().getName();
        // Only the first entry of the change set is read. Every handler below therefore acts on
        // one value pair and, for entry fields, one row index.
        Object newValue = args.getChangeSet()[0].getNewValue();
        Object oldValue = args.getChangeSet()[0].getOldValue();
        switch (key) {
            case "billtype":
                onBillTypeChange();
                break;
            case "billcurrency":
                onBillCurrencyChange(args);
                break;
            case "billno":
                ApplyBillFormUtils.changeLabelWhenBillnoChange(getView());
                break;
            case "stditem":
                onHandleStdItemChanged(newValue, oldValue);
                break;
            case "salaryadjrsn":
                onHandleSalaryAdjRsnChanged((DynamicObject)newValue, (DynamicObject)oldValue);
                break;
            case "decadjconfirmtpl":
                // 薪酬调整模板修改
                onDecAdjConfirmTplChanged(args);
                break;
            case "salaryadjscm":
                onSalaryAdjScmChanged();
                break;
            case "effectivedate":
                // 生效日期修改
                onEffectiveDateChanged(args);
                break;
            case "startdate": {
                //调整生效时间修改
                onEntryStartDateChange(args);
                break;
            }
            case "entsalaryadjscm":
                controlWizardByScm();
                break;
            case "amount":
                // A single edited row is passed, and only recalculation and calculation run;
                // matching is not repeated. Errors are shown only when the new amount is non-null,
                // so clearing the amount recalculates silently. Results are still written on
                // error, limited to CALCULATE_FIELDS, and ERROR_012, ERROR_013 and ERROR_014 are
                // never reported.
                int amountRowIndex = args.getChangeSet()[0].getRowIndex();
                executeSteps(Collections.singletonList(amountRowIndex),
                        EnumSet.of(AdjStep.FIVE_CALCULATE, AdjStep.FOUR_RECALC_AMOUNT),
                        new AdjAutoExecuteContext.Builder()
                                .setValueOnError(true)
                                .ignoreErrorMessages(ImmutableSet.of(PersonAdjBizMsg.ERROR_013,
                                        PersonAdjBizMsg.ERROR_012, PersonAdjBizMsg.ERROR_014))
                                .changeSourceField("amount")
                                .showSuccessMessage(false)
                                // 当输入框有值才提示异常信息，按公式提示错误信息
                                .showErrorMessage(newValue != null)
                                .triggerField(key)
                                .updateFields(CALCULATE_FIELDS)
                                .userFilledFields(ImmutableSet.of("amount"))
                                .build());
                break;
            case "actualamount":
                // currentRowIndex is declared in this case and reused by the next three, because a
                // switch shares one scope. Each case assigns it again before use. The edited field
                // key is passed along, so recalcAmountFields knows which amount field started the
                // change.
                int currentRowIndex = args.getChangeSet()[0].getRowIndex();
                recalcAmountFields(currentRowIndex, "actualamount");
                break;
            case "actualrange":
                currentRowIndex = args.getChangeSet()[0].getRowIndex();
                recalcAmountFields(currentRowIndex, "actualrange");
                break;
            case "preamount":
                currentRowIndex = args.getChangeSet()[0].getRowIndex();
                recalcAmountFields(currentRowIndex, "preamount");
                break;
            case "precurrency":
                currentRowIndex = args.getChangeSet()[0].getRowIndex();
                recalcAmountFields(currentRowIndex, "precurrency");
                break;
            case "salarygrade": {
                onSalaryGradeChanged(args);
                break;
            }
            case "salaryrank": {
                onSalaryRankChanged(args);
                break;
            }
            case "currency":
                onCurrencyChanged(args);
                break;
            case "standarditem":
                int itemRowIndex = args.getChangeSet()[0].getRowIndex();
                onEntryStandardItemChanged(itemRowIndex, newValue);
                break;
            default:
                break;
        }
    }

    /**
     * 薪酬标准项分录标准项字段改变事件
     *
     * @param itemRowIndex {@link Integer}
     * @param newValue {@link Object}
     */
    private void onEntryStandardItemChanged(Integer itemRowIndex, Object newValue) {
        // The output fields of matching, recalculation and calculation are collected first. They
        // are then cleared on the edited row, so values produced for the previous standard item do
        // not stay on the row while the steps refill what they can.
        List<String> fields = new DecAdjFieldManager()
            .outputsOf(AdjStep.THREE_MATCH,AdjStep.FOUR_RECALC_AMOUNT,AdjStep.FIVE_CALCULATE).toList();
        clearEntryFields(fields,Collections.singletonList(itemRowIndex));

        // Unlike the amount path, this path also runs TWO_QUERY_LAST_SALARY and THREE_MATCH,
        // because a new standard item changes what the row matches against. ERROR_003 is added to
        // the ignored messages. Errors are shown only when an item was chosen, not when the field
        // was cleared.
        executeSteps(Collections.singletonList(itemRowIndex),
                EnumSet.of(AdjStep.TWO_QUERY_LAST_SALARY,AdjStep.THREE_MATCH,
                        AdjStep.FOUR_RECALC_AMOUNT, AdjStep.FIVE_CALCULATE),
                new AdjAutoExecuteContext.Builder()
                        .setValueOnError(true)
                        .showErrorMessage(newValue != null)
                        .ignoreErrorMessages(ImmutableSet.of(PersonAdjBizMsg.ERROR_013,
                                PersonAdjBizMsg.ERROR_012, PersonAdjBizMsg.ERROR_014,
                            PersonAdjBizMsg.ERROR_003))
                        .changeSourceField("standarditem")
                        .showSuccessMessage(false)
                        .triggerField("standarditem")
                        .build());
    }

    /**
     * 金额币种 - 值改变
     *
     * @param evt {@link PropertyChangedArgs}
     */
    private void onCurrencyChanged(PropertyChangedArgs evt) {
        ChangeData[] changeSet = evt.getChangeSet();
        DynamicObject newValue = (DynamicObject) changeSet[0].getNewValue();
        int rowIndex = changeSet[0].getRowIndex();
        // Clearing the currency leaves the amount as it is. The same holds when there was no
        // previous currency, since the conversion below runs only when both currencies are known.
        if (newValue == null) {
            return;
        }
        DynamicObject oldValue = (DynamicObject) changeSet[0].getOldValue();
        if(oldValue != null ){
            long newCurrencyId = newValue.getLong("id");
            long oldCurrencyId = oldValue.getLong("id");
            // Re-selecting the same currency is a no-op, which avoids converting the amount into
            // itself.
            if (newCurrencyId == oldCurrencyId) {
                return;
            }
            // 汇率表
            long exctableId = this.getModel().getDataEntity().getLong("exctable.id");
            // 汇率日期
            Date exchangeratedate = this.getModel().getDataEntity().getDate("exchangeratedate");

            // 未指定汇率表或汇率日期时，提示后返回
            if (0 == exctableId || null == exchangeratedate) {
                // An exchange table id of 0 or a missing rate date stops the conversion with a
                // tip. The row keeps the new currency and the old amount.
                this.getView().showTipNotification(ResManager.loadKDString("未维护汇率表或汇率日期，无法进行币种换算。", "ApplyBillEdit_24", "swc-hcdm-formplugin", new Object[0]));
                return;
            }

            ExchangeRateManager rateManager = new ExchangeRateManager();
            BigDecimal amount = (BigDecimal) this.getModel().getValue("amount", rowIndex);
            // The row's amount is converted from the old currency id to the new one, using the
            // bill's exchange table and rate date. A null result means no rate was found between
            // the two currencies.
            BigDecimal newAmount = ApplyBillFormUtils.transformCurrency(exctableId,exchangeratedate,rateManager,
                    oldCurrencyId,newCurrencyId,amount);
            if (null == newAmount) {
                // 汇率表-{0}中未找到{1} -> {2}的汇率，请前往基础资料-公共数据-汇率进行设置。
                String exctableName = this.getModel().getDataEntity().getString("exctable.name");
                String newCurrencyName = newValue.getString("name");
                String oldCurrencyName = oldValue.getString("name");
                // The tip names the table, the source currency and the target currency in that
                // order. The amount is left unconverted.
                this.getView().showTipNotification(
                    ResManager.loadKDString("汇率表-{0}中未找到{1}->{2}的汇率，请前往基础资料-公共数据-汇率进行设置。", "ApplyBillEdit_23", "swc-hcdm-formplugin",
                        new Object[]{exctableName, oldCurrencyName, newCurrencyName}));
                return;
            }
            // The converted amount is written first, so the steps that follow calculate from the
            // value in the new currency.
            getModel().setValue("amount", newAmount, rowIndex);
             // Only recalculation and calculation run here, with errors always shown. The context
             // names currency as the change source and amount as the trigger field.
             executeSteps(Collections.singletonList(rowIndex),
                    EnumSet.of(AdjStep.FIVE_CALCULATE, AdjStep.FOUR_RECALC_AMOUNT),
                    new AdjAutoExecuteContext.Builder()
                            .setValueOnError(true)
                            .ignoreErrorMessages(ImmutableSet.of(PersonAdjBizMsg.ERROR_013,
                                        PersonAdjBizMsg.ERROR_012, PersonAdjBizMsg.ERROR_014))
                            .changeSourceField("currency")
                            .showSuccessMessage(false)
                            .triggerField("amount")
                            .showErrorMessage(true)
                            .build());
        }
    }

    /**
     * 薪酬档次 - 值改变监听
     *
     * @param args
     *            {@link PropertyChangedArgs}
     */
    private void onSalaryRankChanged(PropertyChangedArgs args) {
        int currentRowIndex = args.getChangeSet()[0].getRowIndex();
        DynamicObject adjPersonEntryDyObj = getModel().getEntryRowEntity("applybillent", currentRowIndex);
        // Rank changes are acted on only for rows whose match type is PERSON_PROP or
        // STD_DATA_VALUE. Rows with any other match type, and a cleared rank, run no steps.
        String matchType = adjPersonEntryDyObj.getString("matchtype");
        if(args.getChangeSet()[0].getNewValue() != null
            && (ApplyBillConstants.MatchType.PERSON_PROP.equals(matchType)
            || ApplyBillConstants.MatchType.STD_DATA_VALUE.equals(matchType))) {
            // Sub-matching of the standard amount is repeated from the chosen grade and rank, both
            // marked as user-filled, and is then followed by recalculation and calculation.
            executeSteps(Collections.singletonList(currentRowIndex),
                    EnumSet.of(AdjStep.THREE_SUB_MATCH_STD_AMOUNT, AdjStep.FOUR_RECALC_AMOUNT,
                            AdjStep.FIVE_CALCULATE),
                    new AdjAutoExecuteContext.Builder()
                            .setValueOnError(true)
                            .ignoreErrorMessages(ImmutableSet.of(PersonAdjBizMsg.ERROR_013,
                                        PersonAdjBizMsg.ERROR_012, PersonAdjBizMsg.ERROR_014))
                            .changeSourceField("salaryrank")
                            .showSuccessMessage(false)
                            .userFilledFields(ImmutableSet.of("salarygrade", "salaryrank"))
                            .triggerField("amount")
                            .build());
        }

    }

    /**
     * 薪酬等级 - 值改变监听
     *
     * @param args
     *            {@link PropertyChangedArgs}
     */
    private void onSalaryGradeChanged(PropertyChangedArgs args) {
        int currentRowIndex = args.getChangeSet()[0].getRowIndex();
        DynamicObject adjPersonEntryDyObj = getModel().getEntryRowEntity("applybillent", currentRowIndex);
        String matchType = adjPersonEntryDyObj.getString("matchtype");
        // For rows of other match types the grade change leaves everything as is, apart from the
        // view refresh at the end.
        if (ApplyBillConstants.MatchType.PERSON_PROP.equals(matchType)
                || ApplyBillConstants.MatchType.STD_DATA_VALUE.equals(matchType)) {
            // 重置薪酬等级下面的带出字段
            IDataModel model = getModel();
            // The rank, the interval and mid values, and the percent and seeprate results depend
            // on the grade. They are cleared before any new match, so a grade with no match does
            // not keep the old grade's figures.
            model.setValue("salaryrank", null, currentRowIndex);
            model.setValue("intervalmax", null, currentRowIndex);
            model.setValue("intervalmin", null, currentRowIndex);
            model.setValue("stdmiddlevalue", null, currentRowIndex);
            model.setValue("salarypercent", null, currentRowIndex);
            model.setValue("salaryseeprate", null, currentRowIndex);
            if(args.getChangeSet()[0].getNewValue() != null) {
                // 启用薪酬档次
                boolean isUseSalaryRank = adjPersonEntryDyObj.getBoolean("isusesalaryrank");
                // The rank column for this row is enabled only if the row's isusesalaryrank flag
                // is true. A row with the flag false keeps the rank locked even after a grade is
                // chosen.
                this.getView().setEnable(isUseSalaryRank, currentRowIndex, "salaryrank");
                // updateFields is limited to the outputs of the three steps being run. Fields
                // outside them, such as those written by earlier matching, are not overwritten.
                executeSteps(Collections.singletonList(currentRowIndex),
                        EnumSet.of(AdjStep.THREE_SUB_MATCH_STD_AMOUNT, AdjStep.FOUR_RECALC_AMOUNT,
                                AdjStep.FIVE_CALCULATE),
                        new AdjAutoExecuteContext.Builder()
                                .setValueOnError(true)
                                .ignoreErrorMessages(ImmutableSet.of(PersonAdjBizMsg.ERROR_013,
                                            PersonAdjBizMsg.ERROR_012, PersonAdjBizMsg.ERROR_014))
                                .changeSourceField("salarygrade")
                                .showSuccessMessage(false)
                                .updateFields(new DecAdjFieldManager().outputsOf(AdjStep.THREE_SUB_MATCH_STD_AMOUNT,
                                        AdjStep.FOUR_RECALC_AMOUNT, AdjStep.FIVE_CALCULATE).toSet())
                                .triggerField("amount")
                                .userFilledFields(ImmutableSet.of("salaryrank", "salarygrade"))
                                .build());
            }else {
                // 禁用薪酬档次
                this.getView().setEnable(false, currentRowIndex, "salaryrank");
            }
        }
        // 刷新界面
        getView().updateView();
    }

    /**
     * 页面中薪酬调整的业务场景改变
     */
    private void onSalaryAdjScmChanged() {
        // 按归属类型带出场景的确认模板
        Long adjConfirmTemplateId = 0L;
        // Only the scene's own template field for the bill's attribution type is read. A
        // DECATTRTYPE bill takes decconfirmtpl, and an ADJATTRTYPE bill takes adjconfirmtpl. For
        // any other type the id stays 0L.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String attributionType = ApplyBillFormUtils.getAttributionType(dataEntity);
        if (AdjAttributionTypeEnum.DECATTRTYPE.getCode().equals(attributionType)) {
            adjConfirmTemplateId = dataEntity.getLong("salaryadjscm.decconfirmtpl.id");
        }

        if (AdjAttributionTypeEnum.ADJATTRTYPE.getCode().equals(attributionType)) {
            adjConfirmTemplateId = dataEntity.getLong("salaryadjscm.adjconfirmtpl.id");
        }

        DynamicObject confirmTpl = queryAdjConfirmTemplate(adjConfirmTemplateId);
        // The resolved template becomes the bill's confirm template. After that, the new scene is
        // pushed down to the entry rows, and finally the wizard state is recomputed.
        this.getModel().setValue("decadjconfirmtpl", confirmTpl);

        // 设置分录的调薪场景
        setEntSalaryAdjScm();
        // 单据状态控制
        controlWizardByScm();
    }

    /**
     * 确认模板改变
     *
     * @param args
     */
    private void onDecAdjConfirmTplChanged(PropertyChangedArgs args) {
        DynamicObject tpl;
        Object newValue = args.getChangeSet()[0].getNewValue();
        // A cleared template is replaced by an empty hcdm_adjconfirmtpl object. This lets the
        // reads below run without a null check, so the message template and button choice come out
        // empty instead of failing.
        if (newValue == null) {
            tpl = new SWCDataServiceHelper("hcdm_adjconfirmtpl").generateEmptyDynamicObject();
        }else {
            tpl = (DynamicObject)newValue;
        }
        this.getModel().setValue("msgtpl", tpl.getDynamicObject("msgtemplate"));
        this.getModel().setValue("buttonselect", tpl.getString("buttonselect"));
        // 单据状态为C时，确认模板修改后更新原有数据。
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // Only bills in status "C" write through at once: the bill is saved first, and then the
        // confirm data stored under its id is updated to the new template. In any other status
        // only the two header fields change.
        if ("C".equals(dataEntity.getString("billstatus"))) {
            // 保存调整单
            adjApprovalApplicationService.saveAdjBillData(dataEntity);
            adjApprovalApplicationService.updateAdjConfirmData(this.getModel().getDataEntity().getLong("id"), tpl);
            // The embedded form is refreshed after the service updates, so it shows the confirm
            // data just written. The success notice stays for 5000 milliseconds.
            updateEmbedForm();
            getView().showSuccessNotification(
                ResManager.loadKDString("修改模板成功。", "ApplyBillEdit_9", "swc-hcdm-formplugin", new Object[0]), 5000);
        }

        // Only the two changed header controls are refreshed, not the whole view.
        this.getView().updateView("msgtpl");
        this.getView().updateView("buttonselect");
    }

    /*
     * Drives the edit page of the salary adjustment application bill by reacting to header changes and
     * pushing the results into the "applybillent" rows. A bill type change copies field defaults from
     * the bill type's field control entries. An effective date change rewrites every row's start date
     * and reruns the adjustment steps in batches. A bill currency change converts row amounts and
     * reruns the amount steps. It also narrows F7 lookups, records embedded form page ids in the page
     * cache under "pageids" for later refresh, and adds checks and flags before import, export, save
     * and submit. Row writes are wrapped in beginInit/endInit and followed by a view update so the
     * grid shows the new values.
     */
    /**
     * <p>
     * 调薪申请单编辑页面
     */


    /**
     * 单据类型发生变化，需要设置默认值
     */
    private void onBillTypeChange() {
        // Runs only when the caller passed a comma-separated "needClearField" custom parameter.
        // With no such parameter, nothing is cleared or defaulted.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String needClearField = MapUtils.getString(customParams, "needClearField");
        if (SWCStringUtils.isEmpty(needClearField)) {
            return;
        }

        DynamicObject dataEntity = this.getModel().getDataEntity();

        // Reads the field keys and default values from the field control entries of the bill's
        // current bill type, limited to records with status "C".
        SWCDataServiceHelper helper = new SWCDataServiceHelper("bos_billtype");
        QFilter filter = new QFilter("id", "=", dataEntity.getLong("billtype.id"));
        filter.and("status", "=", "C");
        DynamicObjectCollection entryColl = helper
            .queryOriginalCollection("fieldcontrolentry.fieldkey,fieldcontrolentry.defaultvalue", new QFilter[] {filter});

        // The merge function keeps the first value, so duplicate field keys do not make toMap
        // throw. For example, rows amount→"10" and amount→"20" give amount→"10".
        Map<String, String> billDefaultValue = entryColl.stream()
            .collect(Collectors.toMap(item -> item.getString("fieldcontrolentry.fieldkey"),
                item -> item.getString("fieldcontrolentry.defaultvalue"), (oldValue, newValue) -> oldValue));

        Set<String> filedKeySet = billDefaultValue.keySet();
        // Fields are trimmed and only those with a field control entry on the bill type are kept.
        // For example, "amount, currency ,x" with keys {amount, currency} becomes [amount,
        // currency].
        List<String> fields = Arrays.stream(needClearField.split(",")).map(String::trim).collect(Collectors.toList());
        fields.removeIf(field -> !filedKeySet.contains(field));

        int entryRowCount = this.getModel().getEntryRowCount("applybillent");
        IDataModel model = this.getModel();
        model.beginInit();
        // Each listed field is written on every row. An empty default clears the cell to null, and
        // any other default is written as the raw string.
        for (int i = 0; i < entryRowCount; i++) {
            for (String field : fields) {
                if (SWCStringUtils.isEmpty(field)) {
                    continue;
                }
                String defaultValue = billDefaultValue.get(field);
                if (SWCStringUtils.isEmpty(defaultValue)) {
                    this.getModel().setValue(field, null, i);
                    continue;
                }
                this.getModel().setValue(field, defaultValue, i);
            }
        }
        // 设置单据类型其它字段的默认值
        setDefaultValue(billDefaultValue);
        model.endInit();
        this.getView().updateView();
    }

    /**
     * Fills only empty fields with their property default. Header keys are handled directly, and
     * entry keys are reached by walking every row of each entry entity whose key is in the set.
     */
    private void setDefaultValue(Map<String, String> billDefaultValue) {
        setDefValueProvider();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        IDataEntityType dataEntityType = dataEntity.getDataEntityType();
        DataEntityPropertyCollection properties = dataEntityType.getProperties();

        // The key set is copied because the map's keySet view cannot take the extra "applybillent"
        // key. Adding that key makes the loop always visit the detail entry even if the bill type
        // lists no default for it.
        Set<String> keySet = new HashSet<>(billDefaultValue.keySet());
        keySet.add("applybillent");
        keySet.forEach(key -> {
            IDataEntityProperty property = properties.get(key);
            // Keys that are not header properties are skipped here. Entry-level field keys are
            // only reached through the entry branch below.
            if (property == null) {
                return;
            }
            if (property instanceof EntryProp) {
                DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection(key);
                if (CollectionUtils.isEmpty(entryEntity)) {
                    return;
                }
                DynamicObjectType dynamicObjectType = entryEntity.getDynamicObjectType();
                DataEntityPropertyCollection entityProperties = dynamicObjectType.getProperties();
                // Every key is looked up on the entry type. Keys that are not entry fields give a
                // null property, which fails every instanceof test in the overload and so changes
                // nothing.
                keySet.forEach(entryKey -> {
                    IDataEntityProperty iDataEntityProperty = entityProperties.get(entryKey);
                    for (int i = 0; i < entryEntity.size(); i++) {
                        if (!keySet.contains(entryKey)) {
                            continue;
                        }
                        DynamicObject entryObject = entryEntity.get(i);
                        // The row index passed is i + 1, while the header call below passes -1.
                        setDefaultValue(iDataEntityProperty, entryObject, entryKey, i + 1);
                    }
                });
                return;
            }
            if (!keySet.contains(key)) {
                return;
            }
            String defaultValue = billDefaultValue.get(key);
            // Unlike the entry branch, a header field with an empty default in the bill type is
            // left untouched.
            if (SWCStringUtils.isEmpty(defaultValue)) {
                return;
            }
            this.setDefaultValue(property, dataEntity, key, -1);
        });
    }

    /**
     * Applies the property's own default only when the current value is empty. Basedata is empty
     * when the referenced object is null, multilingual text when the string is empty, and other
     * field properties when getValue returns null. Properties of any other kind are ignored.
     */
    private void setDefaultValue(IDataEntityProperty property, DynamicObject dataEntity, String key, int rowIndex) {
        if (property instanceof BasedataProp) {
            DynamicObject value = dataEntity.getDynamicObject(key);
            if (value == null) {
                // 生成默认值
                ((BasedataProp) property).applyDefaultValue(this.getModel(), dataEntity, rowIndex);
            }
            return;
        }

        if (property instanceof MuliLangTextProp) {
            String value = dataEntity.getString(key);
            if (SWCStringUtils.isEmpty(value)) {
                ((MuliLangTextProp) property).applyDefaultValue(this.getModel(), dataEntity, rowIndex);
            }
            return;
        }

        if (!(property instanceof FieldProp)) {
            return;
        }
        if (property.getValue(dataEntity) == null) {
            // 生成默认值
            ((FieldProp) property).applyDefaultValue(this.getModel(), dataEntity, rowIndex);
        }
    }

    /**
     * Records the page id of each embedded form shown, keyed by its referenced form number, so
     * updateEmbedForm can find the live child views later. Showing the same form again overwrites
     * the earlier id.
     */
    @Override
    public void beforeShowEmbedForm(BeforeShowEmbedFormEvent event) {
        FormShowParameter parameter = event.getShowParameter();
        if (parameter == null) {
            return;
        }
        EmbedForm embedForm = (EmbedForm) event.getSource();
        String refFormNumber = embedForm.getRefFormNumber();
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // The map is read, changed and written back whole, because the page cache holds a stored
        // copy rather than a live reference.
        Map<String, String> pageIds = pageCache.get("pageids", Map.class);
        if (pageIds == null) {
            pageIds = new HashMap<>();
        }
        pageIds.put(refFormNumber, parameter.getPageId());
        pageCache.put("pageids", pageIds);
    }

    /**
     * 刷新已缓存的内嵌表单
     */
    private void updateEmbedForm() {
        // Looks up each cached page id. Views that no longer exist are skipped, and each remaining
        // one gets a "refresh" operation and is sent to the client through this view.
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        Map<String, String> pageIds = pageCache.get("pageids", Map.class);
        if (pageIds == null) {
            return;
        }
        for (Map.Entry<String, String> mapEntry : pageIds.entrySet()) {
            String pageId = mapEntry.getValue();
            IFormView view = this.getView().getView(pageId);
            if (view == null) {
                continue;
            }
            view.invokeOperation("refresh");
            this.getView().sendFormAction(view);
        }

    }

    /**
     * 生效日期变化，修改本次调薪申请里金额，重新计算目标薪酬等
     *
     * @param args 生效日期的属性变化数据
     */
    private void onEffectiveDateChanged(PropertyChangedArgs args) {
        // The first change set entry carries the new date. A bill with no detail rows returns
        // before anything is written.
        Object newValue = args.getChangeSet()[0].getNewValue();
        DynamicObjectCollection applyDetailEntColl = this.getModel().getEntryEntity("applybillent");
        if (applyDetailEntColl == null || applyDetailEntColl.size() == 0) {
            return;
        }
        IDataModel model = this.getModel();
        // A cleared date only blanks every row's start date. No step is rerun and no outputs are
        // cleared.
        if (newValue == null) {
            model.beginInit();
            for (int index = 0; index < applyDetailEntColl.size(); index++) {
                this.getModel().setValue("startdate", null, index);
            }
            model.endInit();
            return;
        }

        Date effectiveDate = (Date) newValue;
        model.beginInit();
        for (int index = 0; index < applyDetailEntColl.size(); index++) {
            this.getModel().setValue("startdate", effectiveDate, index);
        }
        model.endInit();

        // 所有行都需要重新执行计算步骤
        List<Integer> rows = this.getAllRows();
        if (CollectionUtils.isEmpty(rows)) {
            return;
        }
        // 清空各步骤输出的字段值
        List<String> fields = new DecAdjFieldManager().outputsOf(
            AdjStep.ONE_QUERY_PERSON,
            AdjStep.TWO_QUERY_LAST_SALARY,
            AdjStep.THREE_MATCH,
            AdjStep.FIVE_CALCULATE).toList();
        // Clears the outputs of steps one, two, three and five on all rows first, so values
        // matched for the old date do not survive when a step finds nothing for the new date.
        this.clearEntryFields(fields, rows);

        List<String> errorList = new ArrayList<>(10);
        // 上下文构建
        AdjAutoExecuteContext ctx = new AdjAutoExecuteContext.Builder()
            .queryFields(MATCH_FIELDS)
            .setValueOnError(true)

            .ignoreErrorMessages(ImmutableSet.of(PersonAdjBizMsg.ERROR_013, PersonAdjBizMsg.ERROR_012, PersonAdjBizMsg.ERROR_014, PersonAdjBizMsg.ERROR_003))
            .changeSourceField("startdate")
            .showErrorMessage(false)
            .showSuccessMessage(false)
            .triggerField("startdate")
            // 删除空行
            .deleteEmptyItemRow(true)
            .build();

        // 分批执行计算步骤
        // Batches run from the last to the first, so rows deleted in one batch do not shift the
        // indices of the batches that follow.
        for (List<Integer> rowList : Lists.reverse(Lists.partition(rows, 1000))) {
            List<String> tempErrors = this.executeSteps(
                rowList,
                EnumSet.of(
                    AdjStep.ONE_QUERY_PERSON,
                    AdjStep.TWO_QUERY_LAST_SALARY,
                    AdjStep.THREE_MATCH,
                    AdjStep.FOUR_RECALC_AMOUNT,
                    AdjStep.FIVE_CALCULATE),
                ctx);
            errorList.addAll(tempErrors);
        }

        // Errors from all batches are shown together once, and only when at least one exists. The
        // detail grid is refreshed either way.
        if (!errorList.isEmpty()) {
            PersonAdjHelper.showTips(errorList, ctx.getOperateName(),
                ResManager.loadKDString("数据校验失败", "ApplyBillEdit_3", "swc-hcdm-formplugin",
                new Object[0]), this.getView(), ctx.isShowSuccessMsg());
        }
        this.getView().updateView("applybillent");
    }

    /**
     * 申请单币种变更，本次调薪金额按照调整币种重算
     *
     * @param args 币种的属性改变数据
     */
    private void onBillCurrencyChange(PropertyChangedArgs args) {
        // The new bill currency comes from the first change set entry. An empty currency only
        // clears each row's currency, without converting amounts or recalculating.
        DynamicObject currency = (DynamicObject) args.getChangeSet()[0].getNewValue();
        DynamicObjectCollection applyBillEntryColl = this.getModel().getEntryEntity("applybillent");
        if (SWCObjectUtils.isEmpty(currency)) {
            for (int i = 0; i < applyBillEntryColl.size(); i++) {
                this.getModel().setValue("currency", null, i);
            }
            return;
        }

        if (currency == null || CollectionUtils.isEmpty(applyBillEntryColl)) {
            return;
        }

        // 进入换算汇率
        long newCurrencyId = currency.getLong("id");
        String newCurrencyName = currency.getString("name");

        long exctableId = this.getModel().getDataEntity().getLong("exctable.id");
        String exctableName = this.getModel().getDataEntity().getString("exctable.name");
        Date exchangeratedate = this.getModel().getDataEntity().getDate("exchangeratedate");
        // Conversion needs both an exchange rate table and a rate date on the header. Without
        // either, a warning is shown and no row is changed.
        if (exctableId == 0 || exchangeratedate == null) {
            this.getView().showTipNotification(ResManager.loadKDString("未维护汇率表或汇率日期，无法进行币种换算。", "ApplyBillEdit_24", "swc-hcdm-formplugin",
                new Object[0]));
            return;
        }

        DynamicObjectCollection entrys = this.getModel().getEntryEntity("applybillent");
        ExchangeRateManager rateManager = new ExchangeRateManager();

        // 错误信息
        List<String> msgList = new ArrayList<>(10);

        this.getModel().beginInit();
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = entrys.get(i);
            // The row's original currency is read before the currency cell is overwritten on the
            // next line, because conversion needs the source currency.
            long oriCurrency = entry.getLong("currency.id");
            String oriCurrencyName = entry.getString("currency.name");
            // 本次调薪、实际调薪按汇率由原币种换算到新的币种
            this.getModel().setValue("currency", newCurrencyId, i);
            // Rows with no currency yet only receive the new currency. Their amounts are kept as
            // they are.
            if (oriCurrency != 0) {
                BigDecimal amount = entry.getBigDecimal("amount");
                BigDecimal newAmount = ApplyBillFormUtils.transformCurrency(exctableId, exchangeratedate,
                    rateManager, oriCurrency, newCurrencyId, amount);
                // When no rate is found, the old amount is kept and a message names the rate table
                // and the two currencies. Only the amount conversion reports this; a failed actual
                // amount conversion silently keeps its old value.
                if (newAmount == null && amount != null) {
                    // 未查询到汇率，需要提示
                    msgList.add(ResManager.loadKDString("汇率表-{0}中未找到{1}->{2}的汇率，请前往基础资料-公共数据-汇率进行设置。", "ApplyBillEdit_23", "swc-hcdm-formplugin",
                        new Object[]{exctableName, oriCurrencyName, newCurrencyName}));
                }
                this.getModel().setValue("amount", newAmount == null ? amount : newAmount, i);
                BigDecimal actualamount = entry.getBigDecimal("actualamount");
                BigDecimal newActualAmount = ApplyBillFormUtils.transformCurrency(exctableId, exchangeratedate,
                    rateManager, oriCurrency, newCurrencyId, actualamount);
                this.getModel().setValue("actualamount", newActualAmount == null ? actualamount : newActualAmount, i);
            }

            // 金额变化了，需要重置之前的校验超标状况
            this.getModel().setValue("overstandardtype", null, i);
            this.getModel().setValue("salarypercent", null, i);
            this.getModel().setValue("salaryseeprate", null, i);
        }

        this.getModel().endInit();
        // The grid is refreshed with the converted amounts before steps four and five run on all
        // rows, with "amount" as the trigger field.
        this.getView().updateView("applybillent");
        // 先刷新，然后统一重新计算
        List<Integer> allRows = this.getAllRows();
        List<String> executeMsgList = this.executeSteps(allRows,
            EnumSet.of(AdjStep.FOUR_RECALC_AMOUNT, AdjStep.FIVE_CALCULATE),
            new AdjAutoExecuteContext.Builder()
            .setValueOnError(true)
            .showErrorMessage(false)
            .ignoreErrorMessages(ImmutableSet.of(PersonAdjBizMsg.ERROR_013, PersonAdjBizMsg.ERROR_012, PersonAdjBizMsg.ERROR_014))
            .changeSourceField("billcurrency")
            .showSuccessMessage(false)
            .triggerField("amount")
            .build());
        msgList.addAll(executeMsgList);
        // Conversion messages and step messages are merged and de-duplicated, so a rate missing on
        // many rows is reported once.
        PersonAdjHelper.showTips(msgList.stream().distinct().collect(Collectors.toList()),
            ResManager.loadKDString("计算", "ApplyBillEdit_21", "swc-hcdm-formplugin",
            new Object[0]),
            ResManager.loadKDString("数据校验失败", "ApplyBillEdit_3", "swc-hcdm-formplugin",
            new Object[0]), this.getView());

        ApplyBillFormUtils.calPersonAndAmount(this.getView());
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        // Runs before the new value is applied, so the country handler receives both the old and
        // the new value. Only "billcountry" has a handler.
        String name = e.getProperty().getName();

        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        switch (name) {
            case "billcountry":
                handleCountryBeforePropertyChange(newValue, oldValue);
                break;
            case "billtype":
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Adds query filters or cancels the lookup depending on which F7 field is being opened.
        String property = event.getProperty().getName();

        switch (property) {
            case "stditem":
                // The lookup is cancelled when the country check returns true. Otherwise only
                // records whose biztype is exactly "1", or contains ",1," as a comma-delimited
                // member, are offered.
                if (CountryHelper.checkInvalidAndSetFilter(this,
                    null, "hsbs_standarditem", event.getCustomQFilters(), true)) {
                    event.setCancel(true);
                    return;
                }
                QFilter qFilter = new QFilter("biztype", "like", "%,1,%");
                qFilter.or("biztype", "=", "1");
                event.getCustomQFilters().add(qFilter);
                break;
            case "salaryadjrsn":
                // 调薪原因基础资料过滤
                DynamicObject dataEntity = this.getModel().getDataEntity();
                // The org-based permission filter is added only when one is returned. Status "C"
                // and enable "1" are always required.
                QFilter baseDataFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_salaryadjustrsn",
                    dataEntity.getLong("org.id"));
                if (baseDataFilter != null) {
                    event.getCustomQFilters().add(baseDataFilter);
                }
                QFilter filter = new QFilter("status", "=", "C");
                filter.and("enable", "=", "1");
                event.getCustomQFilters().add(filter);
                break;
            case "standarditem":
                // 获取行数据
                int currentRowIndex = this.getModel().getEntryCurrentRowIndex("applybillent");
                DynamicObject currentEntry = this.getModel().getEntryRowEntity("applybillent",
                    currentRowIndex);
                DynamicObject dataEntity1 = this.getModel().getDataEntity();
                // 获取需要过滤的“薪资结构项”
                long salaryStructureId = currentEntry.getLong("salarystructure.id");
                long stdScmVId = currentEntry.getLong("stdscmv.id");
                long orgId = dataEntity1.getLong("org.id");
                String applyScope = StdScmItemApplicationScopeEnum.APP_SCOPE_APPLY_BILL.getCode();
                // 构建过滤器
                event.getCustomQFilters().add(DecAdjRecordHelper.getStandardItemFilter(
                    salaryStructureId, stdScmVId, orgId, applyScope));
                // 同一调薪档案下已选的定调薪项目不能重复选择
                long currentAdjFileId = currentEntry.getLong("adjfile.id");
                // Items already chosen on any row with the same adjustment file are excluded,
                // including this row's own item. For example, rows (file 7, item 11), (file 7,
                // item 12) and (file 8, item 11) exclude {11, 12} when the row has file 7. With no
                // file, only the structure filter applies.
                if (currentAdjFileId != 0L) {
                    // 调薪档案有值才能进行数据过滤
                    DynamicObjectCollection entryColl = this.getModel()
                        .getEntryEntity("applybillent");
                    Set<Long> usedItemIds = new HashSet<>(entryColl.size());
                    for (int i = 0; i < entryColl.size(); i++) {
                        DynamicObject entry = entryColl.get(i);
                        if (entry.getLong("adjfile.id") == currentAdjFileId) {
                            long itemId = entry.getLong("standarditem.id");
                            if (itemId != 0L) {
                                usedItemIds.add(itemId);
                            }
                        }
                    }
                    if (!usedItemIds.isEmpty()) {
                        event.getCustomQFilters().add(new QFilter("id", "not in", usedItemIds));
                    }
                }
                break;
            case "salaryadjscm":
                if (CountryHelper.checkInvalidAndSetFilter(this, event.getProperty(), null,
                    event.getCustomQFilters(), true)) {
                    event.setCancel(true);
                    return;
                }
                break;
            case "decadjconfirmtpl": {
                DynamicObject dataEntity2 = this.getModel().getDataEntity();
                String attributionType = ApplyBillFormUtils.getAttributionType(dataEntity2);
                // The "1 = 1" filter matches every template by default. The attribution type
                // narrows application scope to A or AB, or to B or AB, and the later check wins if
                // both codes match.
                QFilter fil = new QFilter("1", "=", 1);
                // 按业务归属类型过滤适用范围
                if (AdjAttributionTypeEnum.DECATTRTYPE.getCode().equals(attributionType)) {
                    fil = new QFilter("applyscope", "in", Arrays.asList("A", "AB"));
                }
                if (AdjAttributionTypeEnum.ADJATTRTYPE.getCode().equals(attributionType)) {
                    fil = new QFilter("applyscope", "in", Arrays.asList("B", "AB"));
                }
                baseDataFilter = SWCPermissionServiceHelper.getBaseDataFilter("hcdm_adjconfirmtpl",
                    dataEntity2.getLong("org.id"));
                if (baseDataFilter != null) {
                    event.getCustomQFilters().add(baseDataFilter);
                }
                event.getCustomQFilters().add(fil);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Import runs the entry import check. Export runs the export check and then the same
        // import check. Save, submit and submiteffect run the save and submit handling and mark
        // the operation as not coming from a list.
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if ("import_multientry_hr".equals(operateKey)) {
            // 表体导入校验
            entryDataImportCheck(args, source);
        } else if ("export_multientry_hr".equals(operateKey)) {
            // 表体导出校验
            entryExportCheck(args);
            entryDataImportCheck(args, source);
        } else if ("save".equals(operateKey) || "submit".equals(operateKey) || SWCStringUtils.equals("submiteffect",
            operateKey)) {
            this.saveOrSubmitEvent(args);
            source.getOption().setVariableValue("isListOperation", Boolean.FALSE.toString());
            // 在审批页面中操作时加上审批页面标识
            boolean auditViewer = ApplyBillFormUtils.isAuditView(this.getView().getFormShowParameter());
            // When the bill is opened from an approval page, the operation also carries the
            // approval page flag.
            if (auditViewer) {
                source.getOption().setVariableValue("approvewfpageflag", Boolean.TRUE.toString());
            }
        }
    }

    /*
     * Drives the entry form of a salary adjustment application bill, reacting to toolbar operations
     * and to row edits in the applybillent entry grid. Operations and start-date edits all funnel into
     * executeSteps, which reads the chosen rows into per-person maps and runs the selected AdjStep
     * stages through PersonAdjHelper in a fixed order. It then writes results back to the rows, shows
     * messages, handles ERROR_009 rows and recalculates bill totals. The person maps are keyed by
     * ApplyBillPersonHelper.genMatchKey, and getRowMap uses that same key to find each result's grid
     * row again.
     */
    /**
     * 调薪申请单录入UI
     */


    /**
     * Dispatches on the operate key, then always runs the button visibility, entry lock and
     * bill-number label updates, whichever case ran.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        OperationResult operateResult = args.getOperationResult();
        String operateKey = source.getOperateKey();
        switch (operateKey) {
            case "add_adjfile":
                onAddAdjFile(args, source);
                break;
            case "match_stdinfo":
                doManualMatchStdInfo(source);
                break;
            case "updatepersoninfo_and_match":
                doManualUpdateAndMatch(source);
                break;
            case "calculate":
                doManualCalculate(source);
                break;
            case "deleteentry":
                // 重算单据-人员数量和总调整金额
                ApplyBillFormUtils.calPersonAndAmount(getView());
                controlWizardByScm();
                break;
            case "donothing_batch_add_person":
                onBatchAddPerson(args);
                break;
            case "save":
                if (operateResult != null && operateResult.isSuccess()) {
                    getView().invokeOperation("refresh");
                }
                break;
            case "submit":
            case "unsubmit":
            case "submiteffect":

                // A failed save or submit skips the refresh so the user keeps the data that was on
                // the form.
                if (operateResult != null && operateResult.isSuccess()) {
                    List<Object> pkIds = args.getOperationResult().getSuccessPkIds();
                    // The bill id is written only when exactly one primary key succeeded, and the
                    // form is then marked unchanged so this programmatic set is not counted as a
                    // user edit before the refresh.
                    if (pkIds.size() == 1) {
                        getModel().setValue("billid", pkIds.get(0));
                        getModel().setDataChanged(false);
                    }

                    getView().invokeOperation("refresh");
                }
                break;
            default:
                break;
        }
        applyBillEntryBtnShowOrHide();
        billEntryLock();
        // 单据编号变化时修改标签
        ApplyBillFormUtils.changeLabelWhenBillnoChange(getView());
    }


    /**
     * Cancels the operation when no entry row is selected.
     */
    private void entryExportCheck(BeforeDoOperationEventArgs args) {
        List<Integer> rows = getSelectedRows();
        if (rows == null || rows.size() == 0) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据。", "ApplyBillEdit_10", "swc-hcdm-formplugin"));
            args.setCancel(true);
        }
    }

    /**
     * Cancels the operation when a required header field is missing; otherwise stores the header's
     * adjustment-reason attribution type in the page cache under "attributionType".
     */
    private void entryDataImportCheck(BeforeDoOperationEventArgs args, FormOperate source) {
        // 校验必录字段
        if (ApplyBillPersonHelper.validateAdjApprBillMustInput(getView(), source)) {
            args.setCancel(true);
            return;
        }

        String attributionType = getModel().getDataEntity().getString("salaryadjrsn.attributiontype");
        SWCPageCache pageCache = new SWCPageCache(getView());
        pageCache.put("attributionType", attributionType);
    }

    /**
     * Re-reads person data, the last adjustment and the standard-table match for the selected
     * rows. The option variables default to showing messages and to not writing rows that carry an
     * ERROR-level message.
     */
    private void doManualUpdateAndMatch(FormOperate source) {
        // 校验必录字段
        if (ApplyBillPersonHelper.validateAdjApprBillMustInput(getView(), source)) {
            return;
        }

        List<Integer> rows = getSelectedRows();
        if (rows == null || rows.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ApplyBillEdit_10", "swc-hcdm-formplugin"));
            return;
        }

        // Changes to these amount columns invalidate the derived percentage, position and
        // over-standard results.
        Set<String> clearCalFieldValueNumberSet = ImmutableSet.of("amount", "intervalmin", "intervalmax", "stdmiddlevalue");
        AdjAutoExecuteContext ctx = new AdjAutoExecuteContext.Builder()
                .queryFields(MATCH_FIELDS)
                .showErrorMessage(Boolean.parseBoolean(source.getOption().getVariableValue("isShowMessage", "true")))
                .setValueOnError(Boolean.parseBoolean(source.getOption().getVariableValue("isSetValueWhenError", "false")))
                .operateName(ResManager.loadKDString("更新人员信息及匹配", "ApplyBillEdit_11", "swc-hcdm-formplugin"))
                .resultCalFunction(paramMap -> {
                    // 如果前后的值不一致就清空
                    String field = MapUtils.getString(paramMap, "field");
                    // Called once per written field. Any of the four listed fields whose value
                    // changes numerically (compareTo, so 5000.0 against 5000.00 counts as
                    // unchanged) clears the three derived columns on that row. The new value is
                    // still returned, so it is written. These fields are expected to hold
                    // BigDecimal values.
                    Object oldValue = MapUtils.getObject(paramMap, "oldValue");
                    Object newValue = MapUtils.getObject(paramMap, "newValue");
                    if (clearCalFieldValueNumberSet.contains(field.toLowerCase(Locale.ROOT))
                            && !isBigDecimalEquals((BigDecimal) oldValue, (BigDecimal) newValue)) {
                        DynamicObject row = (DynamicObject) MapUtils.getObject(paramMap, "row");
                        row.set("salarypercent", null);
                        row.set("salaryseeprate", null);
                        row.set("overstandardtype", null);
                    }
                    return newValue;
                }).build();

        executeSteps(rows, EnumSet.of(AdjStep.ONE_QUERY_PERSON, AdjStep.TWO_QUERY_LAST_SALARY, AdjStep.THREE_MATCH), ctx);
    }

    /**
     * 对返回ERROR_009的行：deleteEmptyItemRow为true时删除该行，否则清空标准项
     * @param result 人员Key对应的字段
     */
    private void deleteEmptyItemRow(Map<String, Map<String, Object>> result, boolean deleteEmptyItemRow) {
        // Collects a zero-based row index for every result whose message list contains ERROR_009,
        // then either deletes those rows or blanks their standard item.
        List<Integer> rows = new ArrayList<>(10);
        result.forEach((key, dataMap) -> {
            List<PersonAdjErrorEntity> msgList = (List<PersonAdjErrorEntity>) MapUtils.getObject(dataMap, "_errorMsgList");
            if (CollectionUtils.isEmpty(msgList)) {
                return;
            }
            for (PersonAdjErrorEntity personAdjErrorEntity : msgList) {
                if (PersonAdjBizMsg.ERROR_009 == personAdjErrorEntity.getErrorMsg()) {
                    // 记录该行的行索引
                    Integer seq = MapUtils.getInteger(dataMap, "seq");
                    rows.add(seq - 1);
                    // Returns after the first ERROR_009, so a row is recorded once even if the
                    // code appears twice in its list.
                    return;
                }
            }
        });

        if (deleteEmptyItemRow) {
            getModel().deleteEntryRows("applybillent", rows.stream().mapToInt(item -> item).toArray());
        } else {
            for (Integer row : rows) {
                getModel().setValue("standarditem", null, row);
            }
        }
    }

    /**
     * 开始时间字段值改变的时候
     */
    private void onEntryStartDateChange(PropertyChangedArgs args) {
        // 新的开始时间为空时不处理
        Object newValue = args.getChangeSet()[0].getNewValue();
        if (newValue == null) {
            // Clearing the date leaves the row's existing values untouched.
            return;
        }

        List<Integer> rows = new ArrayList<>(10);
        // 行索引
        int rowIndex = args.getChangeSet()[0].getRowIndex();
        rows.add(rowIndex);

        // 清除字段值
        List<String> fields = new DecAdjFieldManager().outputsOf(AdjStep.ONE_QUERY_PERSON, AdjStep.TWO_QUERY_LAST_SALARY, AdjStep.THREE_MATCH, AdjStep.FOUR_RECALC_AMOUNT,
                AdjStep.FIVE_CALCULATE).toList();
        // Without clearing these outputs, values from the old date would remain on the row for any
        // field the rerun does not overwrite.
        clearEntryFields(fields, rows);

        // 新开始时间-重新查询上一次调薪时间等字段
        executeSteps(rows, EnumSet.of(AdjStep.ONE_QUERY_PERSON, AdjStep.TWO_QUERY_LAST_SALARY, AdjStep.THREE_MATCH, AdjStep.FOUR_RECALC_AMOUNT, AdjStep.FIVE_CALCULATE),
                new AdjAutoExecuteContext.Builder()
                        .queryFields(MATCH_FIELDS)
                        .setValueOnError(true)
                        .ignoreErrorMessages(ImmutableSet.of(PersonAdjBizMsg.ERROR_013, PersonAdjBizMsg.ERROR_012, PersonAdjBizMsg.ERROR_014, PersonAdjBizMsg.ERROR_003))
                        .changeSourceField("startdate")
                        .showErrorMessage(true)
                        .showSuccessMessage(false)
                        .triggerField("amount")
                        // 删除返回ERROR_009的行
                        .deleteEmptyItemRow(true)
                        .build()
        );

        getView().updateView("applybillent");
    }

    /**
     * 清除明细字段
     */
    private void clearEntryFields(List<String> fields, List<Integer> rowIndexList) {
        // An empty field list or empty row list is a no-op.
        if (CollectionUtils.isEmpty(fields) || CollectionUtils.isEmpty(rowIndexList)) {
            return;
        }
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("applybillent");

        DynamicObjectType dynamicObjectType = entryEntity.getDynamicObjectType();
        DataEntityPropertyCollection properties = dynamicObjectType.getProperties();

        IDataModel model = getModel();
        // The clearing runs between beginInit and endInit, so these setValue calls do not fire the
        // form's property-changed handling for each cleared cell.
        model.beginInit();
        for (String field : fields) {
            // Fields not defined on the entry type are skipped rather than passed to setValue.
            if (properties.containsKey(field)) {
                for (Integer rowIndex : rowIndexList) {
                    getModel().setValue(field, null, rowIndex);
                }
            }
        }
        model.endInit();
    }


    /**
     * 根据开始时间重新查询上一次调薪历史记录部分属性字段。
     */
    private void queryLastFileByStartDate(Date newValue, List<Integer> rows) {
        // Builds one parameter map per row, keyed by match key, with the ids and amounts needed to
        // look up the previous adjustment.
        getModel().getDataEntity(true);
        Map<String, Map<String, Object>> matchParam = new HashMap<>(16);
        Map<String, DynamicObject> rowMap = getRowMap(rows);
        rowMap.forEach((key, entry) -> {
            Map<String, Object> temMap = new HashMap<>(16);
            long fileId = entry.getLong("adjfile.id");
            temMap.put("seq", entry.getInt("seq"));
            temMap.put("adjfile", fileId);
            temMap.put("standarditem", entry.getLong("standarditem.id"));
            // 开始时间为空时使用行上原有的开始时间
            temMap.put("startdate", newValue == null ? entry.getDate("startdate") : newValue);
            temMap.put("amount", entry.getBigDecimal("amount"));
            temMap.put("precurrency", entry.getLong("precurrency.id"));
            temMap.put("currency", entry.getLong("currency.id"));
            temMap.put("actualamount", entry.getBigDecimal("actualamount"));
            temMap.put("actualrange", entry.getBigDecimal("actualrange"));
            temMap.put("entsalaryadjrsn", entry.getLong("entsalaryadjrsn.id"));
            temMap.put("entsalaryadjrsn.attributiontype", entry.getString("entsalaryadjrsn.attributiontype"));
            temMap.put("_attributionType", entry.getString("entsalaryadjrsn.attributiontype"));
            temMap.put("assignment", entry.getLong("assignment.id"));
            matchParam.put(key, temMap);
        });

        // Uses a default context, because only the shared parameters are needed and no step
        // switches apply.
        Map<String, Object> commonParam = getCommonParam(new AdjAutoExecuteContext.Builder().build());
        Map<String, Map<String, Object>> lastDecAdjInfoMap = PersonAdjHelper.queryLastDecAdjSalary(matchParam, commonParam);
        // The actual range and amount are derived from the last-adjustment results before any
        // field is written back.
        PersonAdjHelper.calActualRangeAndAmount(lastDecAdjInfoMap, commonParam);

        Set<String> updateFields = Stream.of(LAST_ADJ_SALARY_KEYS).collect(Collectors.toSet());
        // No result function is passed, so values are written as returned by the query.
        ApplyBillPersonHelper.setEntryValueByMap(lastDecAdjInfoMap, rowMap, updateFields, null);
    }

    /**
     * Runs only the calculation stage on the selected rows after validating the required header
     * fields.
     */
    private void doManualCalculate(FormOperate source) {
        // 校验必录字段
        if (ApplyBillPersonHelper.validateAdjApprBillMustInput(getView(), source)) {
            return;
        }

        List<Integer> rows = getSelectedRows();
        if (rows == null || rows.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ApplyBillEdit_10", "swc-hcdm-formplugin"));
            return;
        }

        // 构建执行参数
        AdjAutoExecuteContext ctx = new AdjAutoExecuteContext.Builder()
                .showErrorMessage(Boolean.parseBoolean(source.getOption().getVariableValue("isShowMessage", "true")))
                .setValueOnError(Boolean.parseBoolean(source.getOption().getVariableValue("isSetValueWhenError", "false")))
                .updateFields(CALCULATE_FIELDS)
                .userFilledFields(ImmutableSet.of("amount"))
                .operateName(ResManager.loadKDString("计算", "ApplyBillEdit_21", "swc-hcdm-formplugin"))
                .build();

        executeSteps(rows, EnumSet.of(AdjStep.FIVE_CALCULATE), ctx);
    }


    /**
     * Stages always run in the order 1, 2, 3, 4, 5 written below, whatever order the caller lists
     * them in. No rows returns an empty list at once, skipping the total recalculation and the
     * grid refresh.
     */
    private List<String> executeSteps(List<Integer> rows, EnumSet<AdjStep> steps, AdjAutoExecuteContext ctx) {
        if (rows == null || rows.isEmpty()) {
            return Collections.emptyList();
        }
        // 1.查询当前人员信息
        Map<String, Map<String, Object>> data = getRowPramMap(rows, ctx.getQueryFields(), MSG_DISPLAY_FIELDS);
        Map<String, Object> commonParams = getCommonParam(ctx);

        if (steps.contains(AdjStep.ONE_QUERY_PERSON)) {
            // Only this stage replaces the data map. The later stages' return values are not used
            // here, so only changes they make to data carry forward.
            data = PersonAdjHelper.queryPersonData(data, commonParams);
        }
        // 2.查询最近一次调薪
        if (steps.contains(AdjStep.TWO_QUERY_LAST_SALARY)) {
            PersonAdjHelper.queryLastDecAdjSalary(data, commonParams);
        }
        // 3.查询工资标准表信息
        if (steps.contains(AdjStep.THREE_MATCH)) {
            PersonAdjHelper.matchStdTable(data, commonParams);
        }
        // The grade/rank and amount sub-matches run only when the full THREE_MATCH is absent, so
        // they never run together with it.
        if (steps.contains(AdjStep.THREE_SUB_MATCH_GRADE_RANK) && !steps.contains(AdjStep.THREE_MATCH)) {
            PersonAdjHelper.matchGradeRank(data, commonParams);
        }
        if (steps.contains(AdjStep.THREE_SUB_MATCH_STD_AMOUNT) && !steps.contains(AdjStep.THREE_MATCH)) {
            PersonAdjHelper.matchStdAmount(data, commonParams);
        }
        // 4.重算金额字段
        if (steps.contains(AdjStep.FOUR_RECALC_AMOUNT)) {
            PersonAdjHelper.recalcAmountFields(data, commonParams);
        }
        // 5.计算
        if (steps.contains(AdjStep.FIVE_CALCULATE)) {
            PersonAdjHelper.calculate(data, commonParams);

            // 同时执行匹配时，降低这三个错误信息的优先级
            if (steps.contains(AdjStep.THREE_MATCH)) {
                lowerMessagePriority(data, commonParams, ImmutableSet.of(PersonAdjBizMsg.ERROR_013, PersonAdjBizMsg.ERROR_012, PersonAdjBizMsg.ERROR_014));
            }
        }

        // 降低需忽略的错误信息的优先级
        lowerMessagePriority(data, commonParams, ctx.getIgnoreErrorMessages());

        if (ctx.isSetValueByMap()) {
            // Values are written before the messages are built and before any ERROR_009 rows are
            // deleted. Deleting first would shift the row indices that rows and getRowMap rely on.
            setEntryValueByMap(data, rows, ctx.getUpdateFields(), ctx.isSetValueOnError(), ctx.getResultCalFunction());
        }
        // 提示错误信息
        List<String> errorMsg = generateErrorMsg(data, commonParams);
        // 根据开关决定是否需要提示
        if (ctx.isShowMessage()) {
            PersonAdjHelper.showTips(errorMsg,
                    ctx.getOperateName(),
                    ResManager.loadKDString("数据校验失败", "ApplyBillEdit_3", "swc-hcdm-formplugin"),
                    this.getView(), ctx.isShowSuccessMsg());
        }

        // ERROR_009 handling happens only when matching ran, and whether rows are deleted or
        // blanked follows the context flag.
        if (steps.contains(AdjStep.THREE_MATCH)) {
            // 删除或清空返回ERROR_009的行
            deleteEmptyItemRow(data, ctx.isDeleteEmptyItemRow());
        }

        // 重算单据-人员数量和总调整金额
        ApplyBillFormUtils.calPersonAndAmount(getView());
        getView().updateView("applybillent");
        // The message list is returned whether or not it was shown.
        return errorMsg;
    }

    /**
     * 降低指定错误信息的优先级
     *
     * @param result     返回结果
     * @param commonParams 公共参数
     */
    private void lowerMessagePriority(Map<String, Map<String, Object>> result, Map<String, Object> commonParams, Set<PersonAdjBizMsg> messagesSet) {
        PersonAdjHelper.lowerMessagePriority(result, messagesSet);
    }

    /**
     * 重新计算部分字段
     *
     * @param rowIndex 行索引
     */
    private void recalcAmountFields(int rowIndex, String field) {
        executeSteps(Collections.singletonList(rowIndex),
                EnumSet.of(AdjStep.FIVE_CALCULATE, AdjStep.FOUR_RECALC_AMOUNT),
                new AdjAutoExecuteContext.Builder()
                .setValueOnError(true)
                .changeSourceField(field)
                .showSuccessMessage(false)
                .triggerField(field)
                        .showErrorMessage(true).build()
        );
    }

    /**
     * 设定数据
     * @param resultMap 结果
     * @param rows 行数
     * @param fields 字段
     * @param isSetValueWhenError 存在错误时是否仍然设值
     */
    private void setEntryValueByMap(Map<String, Map<String, Object>> resultMap, List<Integer> rows, Set<String> fields, boolean isSetValueWhenError, Function<Map<String, Object>, Object> resultCalFunction) {
        // Chooses which results are written back. With isSetValueWhenError every result passes.
        // Otherwise a result passes when it has no messages or only messages below ERROR level,
        // and a row with any ERROR-level message keeps its current values.
        Map<String, DynamicObject> rowMap = getRowMap(rows);
        Map<String, Map<String, Object>> tempMap = new HashMap<>(16);

        resultMap.forEach((key, dataMap) -> {
            if (isSetValueWhenError) {
                tempMap.put(key, dataMap);
                return;
            }

            List<PersonAdjErrorEntity> msgList = (List<PersonAdjErrorEntity>) MapUtils.getObject(dataMap, "_errorMsgList");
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

        ImmutableSet.of("amount", "intervalmin", "intervalmax", "stdmiddlevalue");
        // Each result is matched to its grid row by match key through rowMap; only fields in the
        // given set are written, each through resultCalFunction when one is supplied.
        ApplyBillPersonHelper.setEntryValueByMap(tempMap, rowMap, fields, resultCalFunction);
        getView().updateView("applybillent");
        ignoredDataChanged();
    }


    /**
     * Null-safe numeric equality that ignores scale: two nulls are equal, null against a value is
     * not, and 1.50 equals 1.5.
     */
    private boolean isBigDecimalEquals(BigDecimal first, BigDecimal second) {
        if (first == null) {
            return second == null;
        }
        if (second == null) {
            return false;
        }
        return (first.compareTo(second) == 0);
    }

    /**
     * 获取行数据
     * @param rows 行数
     * @return 以匹配Key为键的行数据
     */
    private Map<String, DynamicObject> getRowMap(List<Integer> rows) {
        // Maps each given row index of applybillent to its row, keyed the same way as the person
        // result maps. Indices must be valid for the current entry. If two rows produce the same
        // key, the later row replaces the earlier one.
        Map<String, DynamicObject> matchParam = new HashMap<>(16);
        if (CollectionUtils.isEmpty(rows)) {
            return matchParam;
        }

        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("applybillent");
        for (int selectedRow : rows) {
            DynamicObject tempRow = entryEntity.get(selectedRow);
            String key = ApplyBillPersonHelper.genMatchKey(tempRow);
            matchParam.put(key, tempRow);
        }

        return matchParam;
    }

    /*
     * Implements the edit page of the salary adjustment application bill, whose entry rows live in the
     * "applybillent" grid. A manual standard match runs the match step over the selected rows, or over
     * all in-permission rows, and clears derived percentage fields when a matched amount changes.
     * Message-box results and child-form closes are routed by callback id to confirm, cancel and
     * refresh handlers, and every close ends by re-applying the entry lock. The batch-set dialog for
     * adding people is opened with the bill header as defaults. Country and area checks add a
     * "country.id" filter for base-data lookups and report when the header lacks a usable country or
     * area.
     */
    /**
     * 调薪申请单 编辑页面插件
     */



    /**
     * 手动匹配标准信息
     */
    private void doManualMatchStdInfo(FormOperate source) {
        // A true result from the must-input validation means required header data is missing, so
        // nothing is matched.
        if (ApplyBillPersonHelper.validateAdjApprBillMustInput(this.getView(), source)) {
            return;
        }
        // An empty grid selection falls back to every row the user has permission on, so a match
        // with no selection covers the whole permitted entry.
        List<Integer> rows = getSelectedRows();
        Set<String> clearCalFieldValueNumberSet = ImmutableSet.of("amount", "intervalmin", "intervalmax", "stdmiddlevalue");
        // Operation options may override the defaults: messages are shown unless "isShowMessage"
        // is "false", and values are written on error only when "isSetValueWhenError" is "true".
        AdjAutoExecuteContext ctx = new AdjAutoExecuteContext.Builder()
                .queryFields(MATCH_FIELDS)
                .showErrorMessage(Boolean.parseBoolean(source.getOption().getVariableValue("isShowMessage", "true")))
                .setValueOnError(Boolean.parseBoolean(source.getOption().getVariableValue("isSetValueWhenError", "false")))
                .operateName(ResManager.loadKDString("匹配", "ApplyBillEdit_19", "swc-hcdm-formplugin"))
                .resultCalFunction(paramMap -> {
                    // Runs once per matched field with the row, old value and new value, and its
                    // return value is used as the field's result.
                    String field = MapUtils.getString(paramMap, "field");
                    Object oldValue = MapUtils.getObject(paramMap, "oldValue");
                    Object newValue = MapUtils.getObject(paramMap, "newValue");
                    // 金额类字段匹配结果有变动时，清除百分比、级差比例和超标类型
                    if (clearCalFieldValueNumberSet.contains(field.toLowerCase(Locale.ROOT))
                        && !isBigDecimalEquals((BigDecimal) oldValue, (BigDecimal) newValue)) {
                        // For example, if amount goes from 100 to 120, salarypercent,
                        // salaryseeprate and overstandardtype are set to null on that row because
                        // they were derived from the old amount.
                        DynamicObject row = (DynamicObject) MapUtils.getObject(paramMap, "row");
                        row.set("salarypercent", null);
                        row.set("salaryseeprate", null);
                        row.set("overstandardtype", null);
                    }
                    return newValue;
                })
                .build();
        // Only the THREE_MATCH step is executed, so no other adjustment step runs during a manual
        // match.
        executeSteps(rows, EnumSet.of(AdjStep.THREE_MATCH), ctx);
    }

    /**
     * 按匹配键汇总指定分录行的字段值，如果入参限定了字段，则额外带上变动原因的归属类型
     *
     * @param rows 分录行号
     * @param fields 需要取值的字段，为空时取分录的全部字段
     * @param extFields 额外追加的字段
     * @return key为分录行的匹配键，value为字段名到字段值的映射
     */
    private Map<String, Map<String, Object>> getRowPramMap(List<Integer> rows, Set<String> fields, Set<String> extFields) {
        // No rows gives an immutable empty map, so callers must not add to the result.
        if (CollectionUtils.isEmpty(rows)) {
            return Collections.emptyMap();
        }
        Set<String> allFields = ((EntityType) this.getModel().getDataEntityType().getAllEntities().get("applybillent")).getFields().keySet();
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("applybillent");
        Map<String, Map<String, Object>> matchParam = new LinkedHashMap<>(16);
        boolean isAll = CollectionUtils.isEmpty(fields);
        if (!CollectionUtils.isEmpty(extFields)) {
            // Copies are taken before adding extFields so the caller's sets are never modified.
            allFields = new HashSet<>(allFields);
            allFields.addAll(extFields);
            if (fields != null) {
                fields = new HashSet<>(fields);
                fields.addAll(extFields);
            }
        }

        // Rows whose match keys are equal share one map, and a later row overwrites values put by
        // an earlier row. For example, rows 0 and 3 with the same key produce a single entry that
        // holds row 3's values.
        for (Integer integer : rows) {
            int selectedRow = integer;
            DynamicObject tempRow = (DynamicObject) entryEntity.get(selectedRow);
            String key = ApplyBillPersonHelper.genMatchKey(tempRow);
            Map<String, Object> temMap = matchParam.computeIfAbsent(key, item -> new HashMap<>(16));
            // 在加载全字段的情况下，将所有字段都设置进去
            if (isAll) {
                for (String field : allFields) {
                    temMap.put(field, getFieldValue(tempRow, field));
                }
            } else {
                for (String field : fields) {
                    temMap.put(field, getFieldValue(tempRow, field));
                }
                // 变动原因下面的归属类型字段必须要传过去
                temMap.put("entsalaryadjrsn.attributiontype", tempRow.getString("entsalaryadjrsn.attributiontype"));
                temMap.put("_attributionType", tempRow.getString("entsalaryadjrsn.attributiontype"));
            }
        }
        return matchParam;
    }

    private Object getFieldValue(DynamicObject row, String field) {
        return CommonHcdmBizHelper.getFieldValue(row, field);
    }

    private List<Integer> getSelectedRows() {
        EntryGrid entryGrid = (EntryGrid) this.getControl("applybillent");
        // Indexes come straight from the grid; selected rows are not checked against
        // isinpermscope.
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length > 0) {
            return Arrays.stream(selectRows).boxed().collect(Collectors.toList());
        }
        return this.getAllRows();

    }

    /**
     * Returns indexes of rows whose isinpermscope flag is set. For example, with four rows where
     * only rows 0 and 2 are in scope, the result is [0, 2]; it is an empty list when no row
     * qualifies.
     */
    private List<Integer> getAllRows() {
        int entryRowCount = this.getModel().getEntryRowCount("applybillent");
        LOGGER.debug("getSelectedRows entryRowCount = {}", entryRowCount);

        DynamicObjectCollection entryColl = this.getModel().getEntryEntity("applybillent");
        List<Integer> allSelectList = new ArrayList(entryColl.size());
        for (int index = 0; index < entryColl.size(); ++index) {
            DynamicObject entryObj = (DynamicObject) entryColl.get(index);
            boolean isInPermScope = entryObj.getBoolean("isinpermscope");
            if (isInPermScope) {
                allSelectList.add(index);
            }
        }
        LOGGER.debug("getSelectedRows allSelectList size = {}", allSelectList.size());
        return allSelectList;
    }


    /**
     * Builds the identifying values of one entry row: file id, file version id, sequence and start
     * date.
     */
    private Map<String, Object> genMatchParam(DynamicObject entry) {
        Map<String, Object> temMap = new HashMap(16);
        temMap.put("adjfile", entry.getLong("adjfile.id"));
        temMap.put("adjfilev", entry.getLong("adjfilev.id"));
        temMap.put("seq", Integer.valueOf(entry.getInt("seq")));
        temMap.put("startdate", entry.getDate("startdate"));
        return temMap;
    }

    /**
     * Reads the header effective date, which can be null when it has not been filled in.
     */
    private Date getEffectiveDate() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        return dataEntity.getDate("effectivedate");
    }


    /**
     * Stops when required header data is missing; otherwise it opens the batch-set dialog unless a
     * background add is flagged in the page cache.
     */
    private void onAddAdjFile(AfterDoOperationEventArgs args, FormOperate source) {
        if (ApplyBillPersonHelper.validateAdjApprBillMustInput(this.getView(), source)) {
            return;
        }
        this.getView().getPageCache().remove("CACHE_KEY_IS_ADD_PERSON_NOW");
        if ("true".equals(this.getView().getPageCache().get("CACHE_KEY_IS_ADD_PERSON_NOW"))) {
            this.getView().showTipNotification(ResManager
                .loadKDString("正在后台添加人员，请稍后重试。", "ApplyBillEdit_0", "swc-hcdm-formplugin"));
            return;
        }
        showAddPersonBatchSetDialog();
    }


    /**
     * In the audit view the operation is never cancelled; elsewhere it is cancelled when the
     * certificate count check fails.
     */
    private void saveOrSubmitEvent(BeforeDoOperationEventArgs args) {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        if (!ApplyBillFormUtils.isAuditView(fsp) && !ApplyBillCertCommonHelper.verifyCertCount(this.getView())) {
            args.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        MessageBoxResult result = event.getResult();
        String callBackId = event.getCallBackId();
        // Yes runs the confirm handler for the callback id, and any other result runs the matching
        // cancel handler. The add-person standard item prompt has no cancel handler, so declining
        // it leaves the bill unchanged.
        if (MessageBoxResult.Yes.equals(result)) {
            switch (callBackId) {
                case "CALLBACK_CONFIRM_ADD_PERSON_STD_ITEM":
                    onConfirmCallbackAddPersonByAddItem(event);
                    break;
                case "callbackid_changebillcountry":
                    doCountryAfterConfirm();
                    break;
                case "callbackid_changesalaryadjrsn":
                    doSalaryRsnAfterConfirm();
                    break;
                case "callbackid_changestditem":
                    doAddAndDeleteStdItemAfterConfirm();
                    break;
                default:
                    break;
            }
        } else {
            switch (callBackId) {
                case "callbackid_changebillcountry":
                    doCountryAfterCancel();
                    break;
                case "callbackid_changesalaryadjrsn":
                    doSalaryRsnAfterCancel();
                    break;
                case "callbackid_changestditem":
                    doChangeStdItemAfterCancel();
                    break;
                default:
                    break;
            }
        }
    }


    private void onConfirmCallbackAddPersonByAddItem(MessageBoxClosedEvent event) {
        IPageCache pageCache = this.getView().getPageCache();
        // The cached value is a JSON array of adjustment file keys. It is only read here, and
        // nothing happens when it is missing or empty.
        String fileIds = (String) pageCache.get("CACHE_KEY_ADD_PERSON_IDS");
        if (StringUtils.isNotEmpty(fileIds)) {
            Object[] primaryKeyObjs = JSON.parseObject(fileIds, Object[].class);
            Map<String, Object> checkAdjItemMap = checkAddAdjItem(primaryKeyObjs);
            // When the check result has no "addFileToItemMap", an empty map is passed on.
            Map<Long, List<Long>> adjFileToItemMap = (Map) checkAdjItemMap.getOrDefault("addFileToItemMap", Collections.emptyMap());
            handleAdjFile(adjFileToItemMap);
        }
    }


    public boolean checkInvalidAndSetFilter(AbstractFormPlugin plugin, IMetadata currIMetadata, String entityName, List<QFilter> customQFilters, boolean needShowError) {
        // Explicit metadata wins; otherwise the entity type is looked up by name. When any
        // argument is missing it returns false, meaning no error is reported.
        Object o = currIMetadata != null ? currIMetadata : EntityMetadataCache.getDataEntityType(entityName);
        if (plugin != null && o != null && customQFilters != null) {
            DynamicObject dataEntity = (DynamicObject) plugin.getView().getModel().getDataEntity(true);
            if (this.checkInvalidAndSetFilter(dataEntity, (IMetadata) o, null, customQFilters)) {
                if (needShowError) {
                    // The message is about the area type only when the bill has an areatype
                    // property that is empty; in every other failing case the country message is
                    // shown.
                    HCDMErrInfoEnum hcdmErrInfoEnum = dataEntity.getDynamicObjectType().getProperties().containsKey("areatype") && SWCStringUtils.isEmpty(dataEntity.getString("areatype")) ? HCDMErrInfoEnum.COMMON_AREA_TYPE_NOT_EXISTS : HCDMErrInfoEnum.COMMON_COUNTRY_NOT_EXISTS;
                    plugin.getView().showTipNotification(hcdmErrInfoEnum.getMsg());
                }

                // True tells the caller the header is invalid and no filter was added.
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns true when the header is invalid. A missing argument counts as invalid too, so no
     * filter is added.
     */
    public boolean checkInvalidAndSetFilter(DynamicObject dataEntity, IMetadata currIMetadata, String entityName, List<QFilter> customQFilters) {
        Object o = currIMetadata != null ? currIMetadata : EntityMetadataCache.getDataEntityType(entityName);
        if (dataEntity != null && o != null && customQFilters != null) {
            DataEntityPropertyCollection properties = dataEntity.getDynamicObjectType().getProperties();
            boolean containAreaType = properties.containsKey("areatype");
            long countryId = dataEntity.getLong("billcountry.id");
            // Bills with an areatype property are validated through AreaHelper; bills without one
            // must have a billcountry id other than 0. For example, a bill without areatype and
            // with country 0 returns true.
            if ((!containAreaType || AreaHelper.checkArea(dataEntity))
                && (containAreaType || countryId != 0L)) {
                // When areatype is "1", country 0 is used for the filter instead of the header
                // country.
                boolean isGeneral = containAreaType && "1".equals(dataEntity.getString("areatype"));
                countryId = isGeneral ? 0L : countryId;
                QFilter countryFilter = this.getCountryFilter((IMetadata) o, countryId);
                // A null filter happens for metadata that is not base data or a main entity; the
                // header still counts as valid and false is returned without adding a filter.
                if (countryFilter != null) {
                    customQFilters.add(countryFilter);
                }

                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * The property set is taken from the referenced base-data type for single and multi base-data
     * fields, or from the entity itself for a main entity.
     */
    private QFilter getCountryFilter(IMetadata iMetadata, long countryId) {
        DataEntityPropertyCollection properties = null;
        if (iMetadata instanceof MulBasedataProp) {
            properties = ((MulBasedataProp) iMetadata).getComplexType().getProperties();
        } else if (iMetadata instanceof BasedataProp) {
            properties = ((BasedataProp) iMetadata).getComplexType().getProperties();
        } else {
            if (!(iMetadata instanceof MainEntityType)) {
                return null;
            }

            properties = ((MainEntityType) iMetadata).getProperties();
        }

        return this.getCountryFilter(countryId, properties);
    }

    private QFilter getCountryFilter(long countryId, DataEntityPropertyCollection properties) {
        // If the target has an areatype property, rows with country 0 are matched as well as the
        // given country. For example, country 5 gives "country.id in {0, 5}", without areatype it
        // gives "in [5]", and country 0 collapses to {0}.
        Collection countryIds = properties.containsKey("areatype") ? Sets.newHashSet(new Long[]{0L, countryId}) : Collections.singletonList(countryId);
        return new QFilter("country.id", "in", countryIds);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        switch (actionId) {
            // Closing the batch-set dialog opened by showAddPersonBatchSetDialog only refreshes
            // the entry grid.
            case "CALLBACK_CLOSE_ADD_PERSON_BATCHSET":
                this.getView().updateView("applybillent");
                break;
            case "CALLBACK_CLOSE_ADD_ADJFILE":
                // A close without return data is ignored, and then the grid is not refreshed.
                if (returnData != null) {
                    onCloseCallbackAddAdjFile(closedCallBackEvent);
                    this.getView().updateView("applybillent");
                }
                break;
            case "callbackid_close_adjpro":
                // 计算信息
                ApplyBillFormUtils.calPersonAndAmount(this.getView());
                // Totals are recalculated before the cache update and refresh, so the grid shows
                // the new person count and amounts.
                this.getModel().updateCache();
                LOGGER.info("[applybill] entry size = {}", this.getModel().getDataEntity(true).getDynamicObjectCollection("applybillent").size());
                this.getView().updateView("applybillent");
                controlWizardByScm();
                break;
            case "CALLBACK_CLOSE_ASYNC_ADD_PERSON":
                if (returnData instanceof Map) {
                    Map<String, Object> tempReturnData = (Map) returnData;
                    // A missing progress value counts as 0. Errors are shown and the wizard is
                    // updated only at 99 or above, while the grid is refreshed at any progress.
                    Integer integer = MapUtils.getInteger(tempReturnData, "progress", 0);
                    if (integer >= 99) {
                        String operateName = ResManager.loadKDString("添加人员", "ApplyBillEdit_12", "swc-hcdm-formplugin");
                        String title = ResManager.loadKDString("数据校验失败", "ApplyBillEdit_3", "swc-hcdm-formplugin");
                        List<String> errorList = (List) MapUtils.getObject(tempReturnData, "errorMsg", Collections.emptyList());
                        PersonAdjHelper.showTips(errorList, operateName, title, this.getView());
                        controlWizardByScm();
                    }
                }
                this.getView().updateView("applybillent");
                break;
            default:
                break;
        }

        // Runs after every close, including unknown action ids, so the entry lock is always
        // re-applied.
        this.billEntryLock();
    }

    private void showAddPersonBatchSetDialog() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("hcdm_addpersonbatchset");
        param.getOpenStyle().setShowType(ShowType.Modal);
        // 传递单据头信息作为默认值
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Map<String, Object> parentBillParam = new HashMap<>(16);
        // Header values are sent as ids; a header field left empty is sent as 0.
        parentBillParam.put("billcountry", dataEntity.getLong("billcountry.id"));
        parentBillParam.put("salaryadjrsn", dataEntity.getLong("salaryadjrsn.id"));
        parentBillParam.put("billcurrency", dataEntity.getLong("billcurrency.id"));
        Date effectiveDate = this.getEffectiveDate();
        // The effective date is sent as a formatted string, and only when it is set.
        if (effectiveDate != null) {
            parentBillParam.put("effectivedate", SWCDateTimeUtils.formatDate(effectiveDate));
        }
        parentBillParam.put("salaryadjscm", dataEntity.getLong("salaryadjscm.id"));
        DynamicObjectCollection stdItemList = (DynamicObjectCollection) this.getModel().getValue("stditem");
        if (stdItemList != null && !stdItemList.isEmpty()) {
            List<Long> stdItemIds = new ArrayList(stdItemList.size());
            // The stditem field is multi base data, so each element's referenced id is read
            // through "fbasedataid.id".
            for (DynamicObject item : stdItemList) {
                stdItemIds.add(item.getLong("fbasedataid.id"));
            }
            parentBillParam.put("stditem", stdItemIds);
        }

        parentBillParam.put("org", dataEntity.getLong("org.id"));

        // The defaults travel as a JSON string in the "parentBillParam" custom parameter.
        param.setCustomParam("parentBillParam", JSON.toJSONString(parentBillParam));
        // This callback id is handled in closedCallBack, which refreshes the entry grid when the
        // dialog closes.
        param.setCloseCallBack(new CloseCallBack(this, "CALLBACK_CLOSE_ADD_PERSON_BATCHSET"));
        this.getView().showForm(param);
    }


    // 调薪提报-添加人员-批量设置 弹出表单view
    private IFormView batchSetPageView = null;

    // 人员添加完之后是否自动关闭
    private boolean closeAfterDone = false;

    /**
     * 定调薪业务申请-编辑界面
     *
     */


    /**
     * 添加人员执行结果
     */
    private static class AddResult {

        /**
         * 异步执行
         */
        private boolean isAsync = false;

        /**
         * 错误提示
         */
        private List<String> errorMsgList = new ArrayList<>(10);

        public AddResult() {}

        public AddResult(boolean isAsync, List<String> errorMsgList) {
            this.isAsync = isAsync;
            this.errorMsgList = errorMsgList;
        }

        public boolean isAsync() {
            return isAsync;
        }

        public void setAsync(boolean async) {
            isAsync = async;
        }

        public List<String> getErrorMsgList() {
            return errorMsgList;
        }

        public void setErrorMsgList(List<String> errorMsgList) {
            this.errorMsgList = errorMsgList;
        }

        @Override
        public String toString() {
            return ToStringBuilder.reflectionToString(this);
        }
    }

    private void onBatchAddPerson(AfterDoOperationEventArgs args) {
        FormOperate source = (FormOperate)args.getSource();
        OperateOption option = source.getOption();
        Map<String, String> variables = option.getVariables();
        String batchSetParamsStr = MapUtils.getString(variables, "batchSetParams");
        Map<String, Object> batchSetParams = SWCStringUtils.isEmpty(batchSetParamsStr) ? Collections.emptyMap()
            : (Map<String, Object>)SerializationUtils.deSerializeFromBase64(batchSetParamsStr);
        closeAfterDone =
            MapUtils.getBoolean(variables, "closeAfterDone".toLowerCase(Locale.ROOT).trim(), Boolean.TRUE);
        String batchSetPageId = option.getVariableValue("batchSetPageId", "");
        if (!SWCStringUtils.isEmpty(batchSetPageId)) {
            batchSetPageView = getView().getView(batchSetPageId);
        }

        String adjFileBoidString = MapUtils.getString(variables, "adjfileboids", "");
        Set<Long> adjFileBoids = SWCStringUtils.isEmpty(adjFileBoidString) ? Collections.emptySet()
            : (Set<Long>)SerializationUtils.deSerializeFromBase64(adjFileBoidString);
        if (CollectionUtils.isEmpty(adjFileBoids)) {
            return;
        }

        List<String> fileTypeCheckTips = validateBatchSetFileTypeConsistency(batchSetParams, adjFileBoids);
        if (CollectionUtils.isEmpty(adjFileBoids)) {
            if (!CollectionUtils.isEmpty(fileTypeCheckTips)) {
                String operateName = ResManager.loadKDString("添加人员", "ApplyBillEdit_12", "swc-hcdm-formplugin");
                String title = ResManager.loadKDString("数据校验失败", "ApplyBillEdit_3", "swc-hcdm-formplugin");
                IFormView showView = (batchSetPageView != null && !closeAfterDone) ? batchSetPageView : getView();
                PersonAdjHelper.showTips(fileTypeCheckTips, operateName, title, showView);
            }
            return;
        }

        Date startDate = (Date)MapUtils.getObject(batchSetParams, "startdate");

        // 将变化日期暂存到临时字段
        getModel().setValue("tempeffectivedate", startDate);

        List<Long> standardItems = (List<Long>)MapUtils.getObject(batchSetParams, "stditem", Collections.emptyList());
        Set<Long> externalStdItemIds = null;
        if (!CollectionUtils.isEmpty(standardItems)) {
            externalStdItemIds = new HashSet<>(standardItems);
        }

        // 匹配定调薪档案版本
        Map<String, Map<String, Object>> matchVersionParam = createMatchFileVersionParam(adjFileBoids, startDate);
        Map<String, DynamicObject> matchResult =
            PersonAdjHelper.matchAdjFileVersion(matchVersionParam, getCommonParam(new AdjAutoExecuteContext.Builder().operateName("").build()));

        // 过滤掉id为0的记录
        Object[] primaryKeyObjs =
            matchResult.values().stream().map(obj -> obj.getLong("id")).filter(id -> id.longValue() != 0)
                .toArray();
        if (primaryKeyObjs.length == 0) {
            return;
        }

        // 检查添加项目
        Map<String, Object> checkItemResult = checkAddAdjItem(primaryKeyObjs, externalStdItemIds);
        Map<Long, List<Long>> addFileToItemMap =
            (Map<Long, List<Long>>)checkItemResult.getOrDefault("addFileToItemMap", Collections.emptyMap());
        // 添加条数
        Integer addCount = MapUtils.getInteger(checkItemResult, "addCount", 0);

        // 已有的条数
        int existCount = getModel().getEntryRowCount("applybillent");
        // 最大行数量
        int maxRowNum = ApplyBillPersonHelper.getMaxRowNum();
        // 最大档案数量
        int maxFileNum = ApplyBillPersonHelper.getMaxFileNum();
        if (addCount + existCount > maxRowNum) {
            // 同一个单据中，定调薪档案数量在{0}个及行数据在{1}条以内。
            getView().showTipNotification(
                ResManager.loadKDString("请确保同一个单据中，定调薪档案数量在{0}个及行数据在{1}条以内。", "ApplyBillEdit_2", "swc-hcdm-formplugin",
                    maxFileNum, maxRowNum));
            return;
        }

        // 添加的档案
        Set<Long> addFileBoIdSet = (Set<Long>)MapUtils.getObject(checkItemResult, "addFileBoIdSet", Collections.emptySet());
        // 同一批次校验（档案超限）
        if (addFileBoIdSet.size() > maxFileNum) {
            // 请确保同一个单据中，定调薪档案数量在{0}个及行数据在{1}条以内。
            getView().showTipNotification(
                ResManager.loadKDString("请确保同一个单据中，定调薪档案数量在{0}个及行数据在{1}条以内。", "ApplyBillEdit_2", "swc-hcdm-formplugin",
                    maxFileNum, maxRowNum));
            return;
        }
        // 合并已有分录校验（档案超限）
        DynamicObjectCollection entity = getModel().getDataEntity(true).getDynamicObjectCollection("applybillent");
        if (!CollectionUtils.isEmpty(entity)) {
            Set<Long> entryFileBoIdSet = new HashSet<>(8);
            for (DynamicObject row : entity) {
                long fileBoId = row.getLong("adjfilev.boid");
                if (fileBoId != 0) {
                    entryFileBoIdSet.add(fileBoId);
                }
            }
            entryFileBoIdSet.addAll(addFileBoIdSet);
            if (entryFileBoIdSet.size() > maxFileNum) {
                // 添加定调薪人员，请确保添加员工数据量不超过{0}条。
                getView().showTipNotification(
                    ResManager.loadKDString("添加定调薪人员，请确保添加员工数据量不超过{0}条。", "ApplyBillEdit_20", "swc-hcdm-formplugin", maxFileNum));
                return;
            }
        }

        if (getModel().getValue("tempeffectivedate") == null) {
            getModel().setValue("tempeffectivedate", getModel().getValue("effectivedate"));
        }

        String operateName = ResManager.loadKDString("添加人员", "ApplyBillEdit_12", "swc-hcdm-formplugin");
        String title = ResManager.loadKDString("数据校验失败", "ApplyBillEdit_3", "swc-hcdm-formplugin");

        // 添加项
        AddResult addResult = handleAdjFile(checkItemResult, addFileToItemMap, batchSetParams);
        if (!addResult.isAsync()) {
            List<String> errorMsgList = addResult.getErrorMsgList();
            // 同步执行，提示信息
            List<String> tips = new ArrayList<>(10);
            // 归属类型不一致的tips
            tips.addAll(fileTypeCheckTips);
            // 校验添加项目的tips
            List<String> checkTips = (List<String>)checkItemResult.getOrDefault("checkTips", Collections.emptyList());
            // 添加人员的tips
            tips.addAll(errorMsgList);
            tips.addAll(checkTips);
            IFormView showView = batchSetPageView;
            if (showView == null || closeAfterDone) {
                showView = getView();
            }
            PersonAdjHelper.showTips(tips, operateName, title, showView);
        }

        // 清除变化日期值对数据状态的影响
        boolean dataChanged = getModel().getDataChanged();
        if (dataChanged) {
            DynamicObject dataEntity = getModel().getDataEntity(false);
            DataEntityState dataEntityState = dataEntity.getDataEntityState();
            DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
            dataEntityState.setBizChanged(((IDataEntityProperty)properties.get("tempeffectivedate")).getOrdinal(), false);
            getModel().getDataChanged();
        }
        getView().updateView("applybillent");
    }

    /**
     * 批量设置：校验同一个档案是否同一个"定调薪类型"
     *
     * @param batchSetParams batchSetParams
     * @param adjFileBoids adjFileBoids
     * @return List<String>
     */
    private List<String> validateBatchSetFileTypeConsistency(Map<String, Object> batchSetParams,
        Set<Long> adjFileBoids) {
        List<String> tipsList = new ArrayList<>(10);
        String batchAttrType = MapUtils.getString(batchSetParams, "entsalaryadjrsn.attributiontype");
        if (SWCStringUtils.isEmpty(batchAttrType) || CollectionUtils.isEmpty(adjFileBoids)) {
            return tipsList;
        }

        // 获取当前表单已有的分录数据
        DynamicObjectCollection existEntry =
            getModel().getDataEntity(true).getDynamicObjectCollection("applybillent");

        // 构建Map：文件boid → 已归属的不同类型（同一个档案只能同时存在一个"定调薪类型"）
        Map<Long, Set<String>> existFileAttrTypeMap = new HashMap<>(16);
        // 存储文件对应的第一条数据行（为校验 UI 提供数据源）
        Map<Long, DynamicObject> firstRowByBoid = new HashMap<>(16);
        if (!CollectionUtils.isEmpty(existEntry)) {
            for (DynamicObject row : existEntry) {
                long fileBoid = row.getLong("adjfilev.boid");
                String attrType = row.getString("entsalaryadjrsn.attributiontype");
                if (fileBoid != 0L && SWCStringUtils.isNotEmpty(attrType)) {
                    existFileAttrTypeMap.computeIfAbsent(fileBoid, k -> new HashSet<>(4)).add(attrType);
                    // 如果这个boid首次添加，记录这一行供UI显示使用
                    firstRowByBoid.putIfAbsent(fileBoid, row);
                }
            }
        }

        // 校验逻辑：遍历本次要添加的档案
        Set<Long> removeBoids = new HashSet<>(16);

        // 提前获取一次，提高效率
        String batchAttrTypeName = getAttributionTypeName(batchAttrType);

        for (Long boid : adjFileBoids) {
            Set<String> existAttrTypes = existFileAttrTypeMap.get(boid);
            // 当前档案在表单中没有归属类型，跳过
            if (CollectionUtils.isEmpty(existAttrTypes)) {
                continue;
            }
            // 核心业务规则：同一个档案现有的类型，不能和本次要添加的类型不一致
            // 注意：这里判断的是是否存在 *不等于* batchAttrType 的类型
            boolean hasConflict = existAttrTypes.stream()
                .anyMatch(existType -> SWCStringUtils.isNotEmpty(existType) && !existType.equals(batchAttrType));

            if (hasConflict) {
                removeBoids.add(boid);

                // 获取第一条已经存在的数据，用于UI展示
                DynamicObject firstRow = firstRowByBoid.get(boid);
                String adjFileNumber = firstRow != null ? firstRow.getString("adjfilev.number") : "";
                String empName = firstRow != null ? firstRow.getString("employee.name") : "";
                String empNumber = firstRow != null ? firstRow.getString("employee.empnumber") : "";

                // 找到那个冲突的已存在类型用于提示
                String existAttrTypeName = getAttributionTypeName(
                    existAttrTypes.stream().filter(t -> !t.equals(batchAttrType)).findFirst().orElse(""));

                // 档案编号（{0}）：同一档案仅可归属于定薪或调薪类型中的一种。
                tipsList.add(ResManager.loadKDString(
                    "档案编号（{0}）：同一档案仅可归属于定薪或调薪类型中的一种。",
                    "ApplyBillEdit_22", "swc-hcdm-formplugin",
                    adjFileNumber, empName, empNumber, existAttrTypeName, batchAttrTypeName));
            }
        }

        // 过滤掉冲突的，只留下符合条件的
        adjFileBoids.removeAll(removeBoids);
        return tipsList;
    }

    private final Map<String, String> tempAttributionTypeName = new NullableConcurrentHashMap(2, true);
    private Map<String, List<Tuple<Integer, Object>>> tempValues;

    /**
     * 获取归属类型名字
     *
     * @param attributionType 归属型
     * @return 归属类型名称
     */
    private String getAttributionTypeName(String attributionType) {
        if (SWCStringUtils.isEmpty(attributionType)) {
            return attributionType;
        }
        return tempAttributionTypeName.computeIfAbsent(attributionType, key -> {
            if (AdjAttributionTypeEnum.DECATTRTYPE.getCode().equals(key)) {
                return AdjAttributionTypeEnum.DECATTRTYPE.getDisplayName();
            } else if (AdjAttributionTypeEnum.ADJATTRTYPE.getCode().equals(key)) {
                return AdjAttributionTypeEnum.ADJATTRTYPE.getDisplayName();
            }
            return key;
        });
    }

    private Map<String, Map<String, Object>> createMatchFileVersionParam(Set<Long> adjFileBoids, Date startDate) {
        Map<String, Map<String, Object>> result = new HashMap<>(16);
        for (Long adjFileBoid : adjFileBoids) {
            Map<String, Object> tempMap = result.computeIfAbsent(String.valueOf(adjFileBoid), item -> new HashMap<>(16));
            tempMap.put("adjfile", adjFileBoid);
            tempMap.put("startdate", startDate);
        }
        return result;
    }

    /**
     * 绑定数据后事件
     * 根据单据状态控制添加人员、删除、高级添加、计算、引入按钮是否显示
     *
     * @param event event.
     */
    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        // 锁定单据类型
        setBillTypeLock();
        // 设置头部信息
        setHeadInfo();
        // 分录权限控制
        billEntryPerm();

        setsplitContainerStyle();

        doSalaryRsnChange(null, getModel().getDataEntity().getDynamicObject("salaryadjrsn"));

        // 控制向导按钮显示隐藏
        controlWizardByScm();

        // 根据单据状态控制添加人员、删除、高级添加、计算、引入按钮是否显示
        applyBillEntryBtnShowOrHide();

        // 单据分录控件锁定
        billEntryLock();

        // 重置数据变更状态
        getModel().setDataChanged(false);
        getView().updateView("applybillent");
    }

    /**
     * 设置单据类型锁定
     */
    private void setBillTypeLock() {
        Map<String, Object> mapLock = new HashMap<>();
        mapLock.put("l", 52);
        getView().updateControlMetadata("billtype", mapLock);
        // 控件显示状态发生改变,返回到客户端
        getView().sendFormAction(getView());
    }

    // 单据分录控件锁定
    private void billEntryLock() {
        DynamicObjectCollection applyBillEntryColl = getModel().getDataEntity().getDynamicObjectCollection("applybillent");
        for (int index = 0; index < applyBillEntryColl.size(); index++) {
            DynamicObject applyBillEntryObj = applyBillEntryColl.get(index);
            long salaryStdvId = applyBillEntryObj.getLong("salarystdv.id");
            // 如果数据表存在值，则锁定变动频率
            if (salaryStdvId != 0) {
                getView().setEnable(Boolean.FALSE, index, "frequency");
            } else {
                getView().setEnable(Boolean.TRUE, index, "frequency");
            }
        }
    }

    // 根据单据状态控制添加人员、删除、高级添加、计算、引入按钮是否显示
    private void applyBillEntryBtnShowOrHide() {
        boolean auditViewer = ApplyBillFormUtils.isAuditView(getView().getFormShowParameter());
        if (auditViewer) {
            return;
        }
        DynamicObject dataEntity = getModel().getDataEntity();
        String billStatus = dataEntity.getString("billstatus");
        OperationStatus status = getView().getFormShowParameter().getStatus();
        // 单据状态不为空且不是A、G，或查看状态时隐藏
        if ((SWCStringUtils.isNotEmpty(billStatus) && !SWCStringUtils.equals(billStatus, "A") && !SWCStringUtils.equals(billStatus, "G")) || OperationStatus.VIEW.equals(status)) {
            getView().setVisible(Boolean.FALSE, "addpersonbar", "advconbaritemap", "calbar", "deletebar", "importbar");
        } else {
            getView().setVisible(Boolean.TRUE, "addpersonbar", "advconbaritemap", "calbar", "deletebar", "importbar");
        }
    }

    /**
     * 审批查看界面隐藏右侧面板
     */
    private void setsplitContainerStyle() {
        // 申请单的审批页面不显示流程图
        if (ApplyBillFormUtils.isAuditView(getView().getFormShowParameter())) {
            SplitContainer splitContainer = this.getControl("splitcontainerap");
            splitContainer.hidePanel(SplitDirection.right, true);
        }
    }

    /**
     * 控制向导按钮显示隐藏
     */
    private void controlWizardByScm() {
        DynamicObject dataEntity = getModel().getDataEntity();
        boolean enableConfirm = isEnableConfirm();
        boolean isApprWf = dataEntity.getBoolean("salaryadjscm.isapprwf");
        boolean auditViewer = ApplyBillFormUtils.isAuditView(getView().getFormShowParameter());
        String bilStatus = dataEntity.getString("billstatus");
        Tab tabAp11 = getControl("tabap11");
        String currentTab = tabAp11.getCurrentTab();

        List<String> ctrls = Lists.newArrayList("bar_viewflowchart", "bar_save", "bar_savedraft", "flexpanelap14", "bar_submit", "bar_submiteffect", "baritemaplaststep", "baritemaplnextstep", "tabap");
        // 用于保存可见要进行显隐控制的向导操作按钮集合
        Set<String> visibleCtl = Sets.newHashSetWithExpectedSize(8);
        if (enableConfirm && !auditViewer) {
            visibleCtl.add("flexpanelap14");
        }
        if (SWCStringUtils.equals(currentTab, "tabpageconfirm")) {
            visibleCtl.add("baritemaplaststep");
        }
        if (enableConfirm && SWCStringUtils.equals(currentTab, "tabpageapproval")) {
            visibleCtl.add("baritemaplnextstep");
        }

        // 单据状态为A且在审批人信息页签时显示保存按钮
        if (StringUtils.equals("A", bilStatus) && StringUtils.equals(currentTab, "tabpageapproval")) {
            visibleCtl.add("bar_save");
            visibleCtl.add("bar_savedraft");
        }

        if (StringUtils.equals("A", bilStatus) && SWCStringUtils.equals(currentTab, "tabpageapproval")) {
            this.setSubmitOrSubmitEffectBtn(visibleCtl);
        }

        if (StringUtils.equals("G", bilStatus)) {
            this.setSubmitOrSubmitEffectBtn(visibleCtl);
            visibleCtl.add("bar_save");
            visibleCtl.add("bar_savedraft");
        }

        if (SWCStringUtils.equals("B", bilStatus)) {
            visibleCtl.add("bar_submit");
        }

        String billStatus = getModel().getDataEntity().getString("billstatus");
        // 启用审批流、在审批页签、非审批查看界面且单据状态不为A时，显示流程图
        if (isApprWf && SWCStringUtils.equals(currentTab, "tabpageapproval") && !auditViewer && !SWCStringUtils.equals(billStatus, "A")) {
            visibleCtl.add("tabap");
            visibleCtl.add("bar_viewflowchart");
            SplitContainer panel = this.getControl("splitcontainerap");
            panel.hidePanel(SplitDirection.right, false);

        } else {
            // 无审批方案且单据状态为E时，显示右侧面板
            DynamicObject salaryAdjScm = getModel().getDataEntity().getDynamicObject("salaryadjscm");
            if (SWCObjectUtils.isEmpty(salaryAdjScm) && SWCStringUtils.equals(billStatus, "E")) {
                visibleCtl.add("tabap");
                visibleCtl.add("bar_viewflowchart");
                SplitContainer panel = this.getControl("splitcontainerap");
                panel.hidePanel(SplitDirection.right, false);

            } else {
                SplitContainer panel = this.getControl("splitcontainerap");
                panel.hidePanel(SplitDirection.right, true);
            }
        }

        if (SWCStringUtils.equals(billStatus, "D")) {
            visibleCtl.add("bar_viewflowchart");
            visibleCtl.add("bar_submit");
        }
        ctrls.removeAll(visibleCtl);
        this.getView().setVisible(Boolean.TRUE, visibleCtl.toArray(new String[0]));

        // 隐藏其余向导按钮
        getView().setVisible(Boolean.FALSE, ctrls.toArray(new String[0]));
    }

    private void setSubmitOrSubmitEffectBtn(Set<String> visibleCtl) {
        DynamicObject dataEntity = getModel().getDataEntity();
        if (dataEntity.get("salaryadjscm") != null && dataEntity.getBoolean("salaryadjscm.isapprwf")) {
            String apprtype = dataEntity.getString("salaryadjscm.apprtype");
            if (apprtype.contains("1")) {
                visibleCtl.add("bar_submit");
            }

            if (apprtype.contains("2")) {
                visibleCtl.add("bar_submiteffect");
            }
        } else {
            visibleCtl.add("bar_submiteffect");
            visibleCtl.add("bar_submit");
        }
    }

    /*
     * Backs the edit form of an apply bill: it fills header labels, limits the "applybillent" grid to
     * rows the user may access, and adds adjustment-file rows chosen in a selection dialog. When the
     * dialog closes, onCloseCallbackAddAdjFile sends the chosen file version ids to checkAddAdjItem.
     * That method decides, per file, which standard items may be added and collects tip texts. The
     * caller then checks row and file limits against ApplyBillPersonHelper, hands the approved
     * file-to-items map to handleAdjFile, and shows the tips. The entry collection and
     * "tempeffectivedate" are the state these steps share.
     */


    /**
     * Copies org and creator names and the creator number from the loaded entity into plain
     * labels. It also writes createtime into the "createdate" field, so the entity must already be
     * loaded.
     */
    private void setHeadInfo() {
        DynamicObject entity = getModel().getDataEntity();
        String orgName = entity.getString("org.name");
        String createName = entity.getString("creator.name");
        String createNumber = entity.getString("creator.number");
        Date createTime = entity.getDate("createtime");
        // 修改标签字段名称
        ApplyBillFormUtils.changeLabelWhenBillnoChange(getView());

        Label orgNameLabel = (Label) this.getView().getControl("orgname");
        Label createNameLabel = (Label) this.getView().getControl("createname");
        Label createNumLabel = (Label) this.getView().getControl("createnum");

        this.getModel().setValue("createdate", createTime);
        createNameLabel.setText(createName);
        createNumLabel.setText(createNumber);
        orgNameLabel.setText(orgName);
    }

    /**
     * Limits the entry grid to rows the current user may see and marks those rows in
     * "isinpermscope". The permission item id is picked from the bill's open status (add new,
     * edit, or other). The method does nothing if "applybillent" is not an EntryGrid.
     */
    private void billEntryPerm() {
        Object control = this.getView().getControl("applybillent");
        if (control instanceof EntryGrid) {
            Long billId = getModel().getDataEntity().getLong("id");
            String permItemId = "";
            BillOperationStatus billOperationStatus = ((BillShowParameter) this.getView().getFormShowParameter())
                    .getBillStatus();
            if (billOperationStatus == BillOperationStatus.ADDNEW) {
                permItemId = "47156aff000000ac";
            } else if (billOperationStatus == BillOperationStatus.EDIT) {
                permItemId = "4715a0df000000ac";
            } else {
                permItemId = "47150e89000000ac";
            }
            // Stays empty on the audit view. The empty branch below then marks every row as in
            // scope and applies no grid filter.
            List<Long> entryIdList = new ArrayList<>(10);
            // 审核界面不过滤权限
            if (!ApplyBillFormUtils.isAuditView(this.getView().getFormShowParameter())) {
                entryIdList = ApplyBillPermCommonHelper.getBillEntryPermDataId(billId,
                        getCheckRightAppId("0VO5EV13=I9W"), permItemId);
            }
            LOGGER.info("[applybill] billEntryPerm entryIdList.size = {}",
                    Optional.ofNullable(entryIdList).map(List::size).orElse(null));
            // 返回null时不设置权限
            if (entryIdList != null) {
                if (entryIdList.isEmpty()) {
                    this.setIsInpermScope(entryIdList);
                } else if (!CollectionUtils.isEmpty(entryIdList)) {
                    // This changes the list the helper returned. The ids are then joined into the
                    // IN filter value, so ids 11 and 12 give "11,12,0".
                    entryIdList.add(0L);
                    EntryGrid entryGrid = (EntryGrid) control;
                    List<FilterValue> value = new ArrayList(8);
                    FilterValue filterValue = new FilterValue();
                    String applyBillEnt = "applybillent.id";
                    filterValue.setId(applyBillEnt);
                    filterValue.setValue(Joiner.on(",").join(entryIdList));
                    value.add(filterValue);
                    SimpleFilterRow simRow = new SimpleFilterRow("", CompareTypeEnum.IN.getId(),
                            applyBillEnt, "", "and", value);
                    List<SimpleFilterRow> filterRows = new ArrayList(8);
                    filterRows.add(simRow);
                    entryGrid.getGridDataByDefaultFilterRow(filterRows);
                    this.setIsInpermScope(entryIdList);
                }
            }
        }
    }

    /**
     * Sets "isinpermscope" to "true" on entry rows. With an empty or null list every row is
     * flagged; otherwise only rows whose id is in the list are flagged, and other rows keep their
     * current value.
     */
    private void setIsInpermScope(List<Long> entryidSet) {
        DynamicObjectCollection dycs = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("applybillent");
        for (DynamicObject obj : dycs) {
            if (CollectionUtils.isEmpty(entryidSet) ||
                    (!CollectionUtils.isEmpty(entryidSet) && entryidSet.contains(obj.getLong("id")))) {
                obj.set("isinpermscope", "true");
            }
        }
    }

    /**
     * Handles the close of the add-file dialog. The return data is either a Map holding
     * "selectedRows" and "bsed", or a bare ListSelectedRowCollection. In the bare case the date
     * stays the bill's "effectivedate". Each limit check below returns early with a tip, so
     * nothing is added unless all of them pass.
     */
    private void onCloseCallbackAddAdjFile(ClosedCallBackEvent args) {
        Object returnData = args.getReturnData();
        ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
        Date bsed = this.getModel().getDataEntity().getDate("effectivedate");
        if (returnData instanceof Map) {
            Map<String, Object> map = (Map) returnData;
            selectedRows = (ListSelectedRowCollection) map.get("selectedRows");
            bsed = (Date) map.get("bsed");
        } else {
            selectedRows = (ListSelectedRowCollection) returnData;
        }
        Object[] primaryKeyObjs = selectedRows.getPrimaryKeyValues();

        // Written before checkAddAdjItem runs, so the chosen date is already on the model during
        // the check.
        this.getModel().setValue("tempeffectivedate", bsed);

        // 检查当前选择的档案项目是否有效
        Map<String, Object> checkItemResult = this.checkAddAdjItem(primaryKeyObjs);

        @SuppressWarnings("unchecked")
        Map<Long, List<Long>> addFileToItemMap = (Map<Long, List<Long>>) checkItemResult
                .getOrDefault("addFileToItemMap", Collections.emptyMap());

        // 最大行数校验
        Integer addCount = MapUtils.getInteger(checkItemResult, "addCount", 0);
        int existCount = this.getModel().getEntryRowCount("applybillent");

        int maxRowNum = ApplyBillPersonHelper.getMaxRowNum();
        int maxFileNum = ApplyBillPersonHelper.getMaxFileNum();
        // Counts the rows the check approved plus the rows already in the entry. For example, with
        // a limit of 500, 480 existing rows plus 30 new ones gives 510, so the add is refused.
        if (Integer.sum(addCount, existCount) > maxRowNum) {
            this.getView()
                    .showTipNotification(ResManager
                            .loadKDString("请确保同一个单据中，定调薪档案数量在{0}个及行数据在{1}条以内。",
                                    "ApplyBillEdit_2", "swc-hcdm-formplugin", new Object[]{maxFileNum, maxRowNum}));
            return;
        }

        // 档案数量校验
        Set<Long> addFileBoIdSet = (Set<Long>) MapUtils.getObject(checkItemResult, "addFileBoIdSet",
                Collections.emptySet());
        // This check looks only at the distinct file boids being added. The next block also counts
        // files already in the entry.
        if (addFileBoIdSet.size() > maxFileNum) {
            this.getView()
                    .showTipNotification(ResManager
                            .loadKDString("请确保同一个单据中，定调薪档案数量在{0}个及行数据在{1}条以内。",
                                    "ApplyBillEdit_2", "swc-hcdm-formplugin", new Object[]{maxFileNum, maxRowNum}));
            return;
        }

        DynamicObjectCollection entity = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("applybillent");
        if (!CollectionUtils.isEmpty(entity)) {
            Set<Long> entryFileBoIdSet = new HashSet<>(8);
            // Rows whose file boid is 0 are skipped so they do not count as a file.
            for (DynamicObject row : entity) {
                long fileBoId = row.getLong("adjfilev.boid");
                if (fileBoId != 0) {
                    entryFileBoIdSet.add(fileBoId);
                }
            }
            entryFileBoIdSet.addAll(addFileBoIdSet);
            if (entryFileBoIdSet.size() > maxFileNum) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("添加定调薪人员，请确保添加员工数据量不超过{0}条。",
                                "ApplyBillEdit_20",
                                "swc-hcdm-formplugin", new Object[]{maxFileNum}));
                return;
            }
        }


        // Covers a Map return without "bsed". The earlier setValue stored null, so the bill's
        // effective date is used instead.
        if (this.getModel().getValue("tempeffectivedate") == null) {
            this.getModel().setValue("tempeffectivedate", this.getModel().getValue("effectivedate"));
        }
        String operateName = ResManager.loadKDString("添加人员", "ApplyBillEdit_12",
                "swc-hcdm-formplugin", new Object[0]);
        String title = ResManager.loadKDString("数据校验失败",
                "ApplyBillEdit_3", "swc-hcdm-formplugin", new Object[0]);
        // 处理导入
        AddResult addResult = handleAdjFile(checkItemResult, addFileToItemMap);

        // 同步导入时才提示
        if (!addResult.isAsync) {
            List<String> errorMsgList = addResult.getErrorMsgList();
            List<String> tips = new ArrayList<>(10);
            // 提示生成的信息
            List<String> checkTips = (List<String>) checkItemResult.getOrDefault("checkTips", Collections.emptyList());
            tips.addAll(errorMsgList);
            tips.addAll(checkTips);
            PersonAdjHelper.showTips(tips, operateName, title, this.getView());
        }

        // 离开改变的数据不提示
        boolean dataChanged = this.getModel().getDataChanged();
        if (dataChanged) {
            // 清除临时生效日期的变更标记
            DynamicObject dataEntity = this.getModel().getDataEntity(false);
            DataEntityState dataEntityState = dataEntity.getDataEntityState();
            DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
            dataEntityState.setBizChanged(((IDataEntityProperty) properties.get("tempeffectivedate")).getOrdinal(),
                    false);
            this.getModel().getDataChanged();
        }
    }

    /**
     * 检查当前选择的档案项目是否有效
     */
    private Map<String, Object> checkAddAdjItem(Object[] primaryKeyObjs) {
        DynamicObjectCollection stdItemList = (DynamicObjectCollection) this.getModel()
                .getValue("stditem");
        Set<Long> billStdItemIdSet = stdItemList.stream().map(item -> item.getLong("fbasedataid.id")).collect(Collectors.toSet());

        return checkAddAdjItem(primaryKeyObjs, billStdItemIdSet);
    }

    /**
     * 检查当前选择的档案项目是否有效
     */
    private Map<String, Object> checkAddAdjItem(Object[] primaryKeyObjs, Set<Long> billStdItemIdSet) {
        // 定调薪档案基础数据 对应字段
        BasedataProp adjFileProp = (BasedataProp) this.getModel().getProperty("adjfilev");
        // 标准项目基础数据对应字段
        BasedataProp stdItemProp = (BasedataProp) this.getModel().getProperty("standarditem");
        // 定调薪档案主键data封装集合
        List<Object> primaryKeyList = Arrays.asList(primaryKeyObjs);
        List<String> tipsMessageList = new ArrayList<>(10);
        boolean useExternalStdItems = !CollectionUtils.isEmpty(billStdItemIdSet);

        DynamicObjectCollection stdItemList = (DynamicObjectCollection) this.getModel()
                .getValue("stditem");
        // With no bill items, an empty set is used. No scheme-existence parameters are then built,
        // and items are instead picked from the file data by their enable and status values
        // further down.
        if (!useExternalStdItems) {
            billStdItemIdSet = new HashSet<>(16);
        }

        // The number of items per file, which is passed to calBatchSize to size the partitions of
        // file ids. The count is never below 1 when there are no bill items.
        int batchItemSize = useExternalStdItems? billStdItemIdSet.size() : Math.max(stdItemList.size(), 1);

        List<List<Object>> partPrimaryKeyIds = Lists.partition(primaryKeyList, ApplyBillPersonHelper.calBatchSize(batchItemSize));
        Date effectiveDate = getEffectiveDate();

        Map<Long, List<Long>> notExistStdScmTipsMap = new HashMap<>(16);
        List<Long> allExistTipsList = new ArrayList<>(10);
        // 存储本次导入能添加进去的档案项目
        Map<Long, List<Long>> addFileToItemMap = new HashMap<>(16);
        // 导入的标准项目已经存在单据分录中
        Map<Long, List<Long>> duplicateFileItemMap = new HashMap<>(16);
        // 获取当前单据分录的标准项目数据
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("applybillent");
        // 构建每个档案boId已存在的标准项目ID的映射
        Map<Long, Set<Long>> fileItemMap = entryEntity.stream()
                .collect(Collectors.groupingBy(item -> item.getLong("adjfilev.boid"),
                        Collectors.mapping(item -> item.getLong("standarditem.id"), Collectors.toSet())));
        // 构建每个档案id对应的boId
        Map<Long, Long> fileIdMap = entryEntity.stream()
                .collect(Collectors.toMap(item -> item.getLong("adjfilev.id"),
                        item -> item.getLong("adjfilev.boid"),
                        (first, second) -> first));

        // 准备本次新增的条数
        int addCount = 0;
        // 准备本次新增的档案数
        Set<Long> addFileBoIdSet = new HashSet<>(16);

        // notExistStdScmTipsMap and duplicateFileItemMap are not reset per batch. Later batches
        // therefore rebuild tips for earlier files too, and the distinct() at the end removes the
        // repeats.
        for (List<Object> subPartPkIds : partPrimaryKeyIds) {
            List<StandardItemExistParam> stdItemParamList = new ArrayList<>(subPartPkIds.size());
            // 组装档案与标准项目的校验参数
            for (Object pkId : subPartPkIds) {
                // Keys that are not Long are left out of the scheme check, but they are still
                // passed to loadReferenceDataBatch below.
                if (!(pkId instanceof Long)) {
                    continue;
                }
                Long adjFileVid = (Long) pkId;
                // Makes one parameter per file and item pair. For example, 3 files and 2 bill
                // items give 6 parameters.
                for (Long stdItemId : billStdItemIdSet) {
                    StandardItemExistParam standardItemExistParam = new StandardItemExistParam(adjFileVid, stdItemId);
                    stdItemParamList.add(standardItemExistParam);
                }
            }
            if (stdItemParamList.size() > 0) {
                // 校验档案项目对应的标准方案是否存在
                IHcdmCommonSpiService hcdmCommonService = new HcdmCommonSpiServiceImpl();
                List<StandardItemExistResult> stdItemResultList = hcdmCommonService.standardItemCheck(stdItemParamList,
                        StdScmItemApplicationScopeEnum.APP_SCOPE_APPLY_BILL.getCode());

                for (StandardItemExistResult standardItemExistResult : stdItemResultList) {
                    Long adjFileVid = standardItemExistResult.getAdjFileVId();
                    Long stdItemId = standardItemExistResult.getStandardItemId();
                    boolean isStdScmExist = standardItemExistResult.isStdScmExist();
                    // 标准方案不存在时记录提示
                    if (!isStdScmExist) {
                        // Groups the missing-scheme item ids by file version id. They are removed
                        // from that file's items below and reported in the tips.
                        List<Long> stdScmTipsList = notExistStdScmTipsMap.get(adjFileVid);
                        if (stdScmTipsList == null) {
                            stdScmTipsList = new ArrayList<>(10);
                        }
                        stdScmTipsList.add(stdItemId);
                        notExistStdScmTipsMap.put(adjFileVid, stdScmTipsList);
                    }
                }
            }

            // 加载定调薪批量数据
            Map<Object, DynamicObject> partFileObjMap = getModel().loadReferenceDataBatch(
                    (DynamicObjectType) adjFileProp.getComplexType(), subPartPkIds.toArray());

            Set<Long> stdScmIdSet = partFileObjMap.values().stream()
                    .map(item -> item.getLong("stdscm.id")).collect(Collectors.toSet());
            Map<Long, Set<String>> stdScmInfoMap = ApplyBillValidateHelper.queryScmItemMap(stdScmIdSet, StdScmItemApplicationScopeEnum.APP_SCOPE_APPLY_BILL.getCode(),null );

            // 获取需要添加的数据
            List<AddFileReturnData> returnDataList = ApplyBillPersonHelper.getAddAdjFileReturnData(partFileObjMap,
                    effectiveDate);

            // 构建每个档案需要添加的标准项目列表
            Map<Long, List<AddFileReturnData>> adjFileMap = returnDataList.stream()
                    .collect(Collectors.groupingBy(AddFileReturnData::getAdjFileVId));

            for (Map.Entry<Long, List<AddFileReturnData>> entry : adjFileMap.entrySet()) {
                // fileVid 就是 定调薪档案id
                Long fileVid = entry.getKey();
                List<AddFileReturnData> value = entry.getValue();
                if (CollectionUtils.isEmpty(value)) {
                    continue;
                }
                // All rows in a group share one file, so the first row's getAdjFileId gives the
                // boid used to match existing entry rows.
                Long fileBoId = value.get(0).getAdjFileId();
                // 提取需要添加的标准项目列表
                List<Long> stdItemIdList = entry.getValue().stream()
                        .map(AddFileReturnData::getStandardItemId)
                        .collect(Collectors.toList());

                List<Long> needAddItemIds;
                // If the bill names items, only those are kept. Otherwise an item is kept only
                // when its enable value is "1" and its status is "C".
                if (!CollectionUtils.isEmpty(billStdItemIdSet)) {
                    needAddItemIds = stdItemIdList.stream()
                            .filter(billStdItemIdSet::contains)
                            .collect(Collectors.toList());
                } else {
                    needAddItemIds = entry.getValue().stream()
                            .filter(data -> "1".equals(data.getStandardItemEnable())
                                    && "C".equals(data.getStandardItemStatus()))
                            .map(AddFileReturnData::getStandardItemId)
                            .collect(Collectors.toList());
                }

                if (CollectionUtils.isEmpty(needAddItemIds)) {
                    continue;
                }

                // 该档案在分录中已存在的标准项目
                Set<Long> existingItems = fileItemMap.getOrDefault(fileBoId, Collections.emptySet());

                // 过滤掉已存在的标准项目
                List<Long> duplicateItems = needAddItemIds.stream()
                        .filter(existingItems::contains)
                        .collect(Collectors.toList());
                // Records the items that already exist, for the duplicate tip, before they are
                // removed from the list.
                if (!CollectionUtils.isEmpty(duplicateItems)) {
                    duplicateFileItemMap.put(fileVid, duplicateItems);
                }
                needAddItemIds.removeAll(existingItems);
                // 过滤掉标准方案不存在的标准项目
                needAddItemIds.removeAll(notExistStdScmTipsMap.getOrDefault(fileVid, Collections.emptyList()));

                // A file left with nothing to add is reported as fully existing and is not counted
                // toward the file or row totals.
                if (CollectionUtils.isEmpty(needAddItemIds)) {
                    allExistTipsList.add(fileVid);
                    continue;
                }
                if (fileBoId != null && fileBoId != 0L) {
                    addFileBoIdSet.add(fileBoId);
                }

                // 这次可以真正去处理的有效数据
                addFileToItemMap.put(fileVid, needAddItemIds);
                // addCount counts item rows, not files. For example, 2 files with 3 items each add
                // 6.
                addCount += needAddItemIds.size();
            }


            // 更新提示信息
            List<Long> notExistItemList = new ArrayList<>(10);
            // Collects both the missing-scheme items and the duplicate items so they can be loaded
            // in one batch and named in the tips.
            for (Long stdItemId : notExistStdScmTipsMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList())) {
                notExistItemList.add(stdItemId);
            }
            for (Long stdItemId : duplicateFileItemMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList())) {
                notExistItemList.add(stdItemId);
            }
            Map<Object, DynamicObject> stdItemObjMap = getModel().loadReferenceDataBatch(
                    (DynamicObjectType) stdItemProp.getComplexType(), notExistItemList.toArray());

            List<String> tips = assembleTipMessage(partFileObjMap, notExistStdScmTipsMap, allExistTipsList, duplicateFileItemMap,
                    stdItemObjMap, stdScmInfoMap, billStdItemIdSet);
            // The size is checked before a whole batch is added, so the list can grow past 100 by
            // the size of the last batch that was added.
            if (tipsMessageList.size() < 100) {
                tipsMessageList.addAll(tips);
            }

        }

        Map<String, Object> result = new HashMap<>(16);
        result.put("checkTips", tipsMessageList.stream().distinct().collect(Collectors.toList()));
        result.put("notExistTipsMap", notExistStdScmTipsMap);
        result.put("allExistTipsList", allExistTipsList);
        result.put("addFileToItemMap", addFileToItemMap);
        result.put("addFileBoIdSet", addFileBoIdSet);
        result.put("addCount", addCount);
        return result;
    }

    /**
     * 处理导入
     */
    private AddResult handleAdjFile(Map<Long, List<Long>> adjFileToItemMap) {
        return handleAdjFile(Collections.emptyMap(), adjFileToItemMap, null);
    }
    /**
     * Passes the check result along with the file-to-items map, so tip data from checkAddAdjItem
     * is available while the rows are added.
     */
    private AddResult handleAdjFile(Map<String, Object> checkItemResult, Map<Long, List<Long>> adjFileToItemMap) {
        return handleAdjFile(checkItemResult, adjFileToItemMap, null);
    }

    /*
     * Adds adjustment-file rows to the "applybillent" entry of an apply bill edit form and keeps the
     * bill's modified state accurate. handleAdjFile turns a map of file versions to standard items
     * into one parameter map per pair and passes them to insertEntryData. insertEntryData checks the
     * row limit, then either hands large batches to the asynchronous path or calculates the rows,
     * fills blank fields with bill-type defaults and writes them through batchAddRow. batchAddRow
     * loads multi-basedata references in one batch per field before creating the rows. Afterwards the
     * biz-changed flags of the fields in ignoredField are cleared, and error messages are grouped by
     * adjustment file.
     */


    /**
     * Keys of adjFileToItemMap are file version ids, and each key-item pair becomes one entry row;
     * for example {101:[1,2], 102:[1]} gives three rows. The row count and amount totals are
     * recalculated, and controlWizardByScm is called, even when the add went to the background
     * path.
     */
    private AddResult handleAdjFile(Map<String, Object> checkItemResult, Map<Long, List<Long>> adjFileToItemMap, Map<String, Object> batchSetParams) {
	    List<Map<String, Object>> insertParam = new ArrayList<>(10);
        Set<Long> fileVids = adjFileToItemMap.keySet();

        // One query maps every version id to its boid; a version that is not found leaves
        // "adjfile" null in its rows.
        DynamicObject[] adjFiles = new SWCDataServiceHelper("hcdm_adjfileinfo").queryOriginalArray("id,boid", new QFilter[]{new QFilter("id", "in", fileVids)});
        Map<Long, Long> fileIdMap = Arrays.stream(adjFiles).collect(Collectors.toMap(item -> item.getLong("id"),
                item2 -> item2.getLong("boid"),
                (first, second) -> first));

        DynamicObjectCollection items = this.getModel().getDataEntity().getDynamicObjectCollection("stditem");
        // Item names come first from the "stditem" collection already on the bill; a duplicate id
        // keeps its first name.
        Map<Long, String> itemName = items.stream().collect(Collectors.toMap(item -> item.getLong("fbasedataid.id"), item -> item.getString("fbasedataid" +
                ".name"), (first, second) -> first));
        // Load the names of standard items not present on the bill header
        Set<Long> allItemIds = adjFileToItemMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
        // Only ids without a name are loaded, so items already in "stditem" cause no extra
        // reference load.
        allItemIds.removeAll(itemName.keySet());
        if (!CollectionUtils.isEmpty(allItemIds)) {
            BasedataProp stdItemProp = (BasedataProp) this.getModel().getProperty("standarditem");
            Map<Object, DynamicObject> stdItemObjMap = this.getModel().loadReferenceDataBatch((DynamicObjectType) stdItemProp.getComplexType(), allItemIds.toArray());
            stdItemObjMap.forEach((id, obj) -> itemName.put((Long) id, obj.getString("name")));
        }

		adjFileToItemMap.forEach((vid, itemList) -> {
			for (Long itemId : itemList) {
				Map<String, Object> tempMap = new HashMap<>(16);
                tempMap.put("adjfilev", vid);
				tempMap.put("adjfile", fileIdMap.get(vid));
				tempMap.put("standarditem", itemId);
                tempMap.put("standarditem.name", itemName.get(itemId));
                insertParam.add(tempMap);
            }
		});
		// A missing "checkTips" value becomes an empty list, so nothing is shown in the
		// asynchronous branch.
		List<String> checkTips = (List<String>) MapUtils.getObject(checkItemResult, "checkTips", Collections.emptyList());
        AddResult addResult = insertEntryData(insertParam, checkTips, batchSetParams);
        ApplyBillFormUtils.calPersonAndAmount(this.getView());
        controlWizardByScm();
        return addResult;
	}

    private AddResult insertEntryData(List<Map<String, Object>> param) {
        return insertEntryData(param, Collections.emptyList(), null);
    }

    private AddResult insertEntryData(List<Map<String, Object>> param, List<String> checkTips) {
        return insertEntryData(param,checkTips, null);
    }

    /**
     * Returns an empty non-async result, with nothing added, for empty input or when the row limit
     * would be exceeded.
     */
    private AddResult insertEntryData(List<Map<String, Object>> param, List<String> checkTips, Map<String, Object> batchSetParams) {
        if(CollectionUtils.isEmpty(param)) {
            return new AddResult();
        }
        DynamicObjectCollection existEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("applybillent");
        int maxRowNum = ApplyBillPersonHelper.getMaxRowNum();
        int maxEmployeeNum = ApplyBillPersonHelper.getMaxFileNum();
		// Counts new plus existing rows against the row limit; for example, 190 existing rows plus
		// 20 new rows with a limit of 200 gives 210, so the whole batch is refused. The employee
		// limit is only quoted in the tip here, not checked.
		if (param.size() + existEntry.size() > maxRowNum) {
			getView().showTipNotification(ResManager.loadKDString("\u8bf7\u786e\u4fdd\u540c\u4e00\u4e2a\u5355\u636e\u4e2d\uff0c\u4eba\u5458\u6570\u91cf\u5728{0}\u4eba\u53ca\u884c\u6570\u636e\u5728{1}\u6761\u4ee5\u5185\u3002", "ApplyBillEdit_2", "swc-hcdm-formplugin",
					new Object[] {maxEmployeeNum,maxRowNum}));
			return new AddResult();
		}
        // Large batches are added asynchronously
        if (param.size() >= ApplyBillPersonHelper.getAsyncAddAdjFileNum()) {
            String operateName = ResManager.loadKDString("\u6dfb\u52a0\u4eba\u5458","ApplyBillEdit_12", "swc-hcdm-formplugin", new Object[0]);
            String title = ResManager.loadKDString("\u6570\u636e\u6821\u9a8c\u5931\u8d25", "ApplyBillEdit_3", "swc-hcdm-formplugin", new Object[0]);
            IFormView showView = this.batchSetPageView;
            if (showView == null || this.closeAfterDone) {
                showView = this.getView();
            }
            PersonAdjHelper.showTips(checkTips, operateName, title, showView);
            handleAdjFileAsync(param, null, batchSetParams);
            return new AddResult(true, Collections.emptyList());
        }

		BillModel model = (BillModel) this.getModel();
		// Each value in calculateResult is one row's field map; these maps are changed in place
		// below and then written by batchAddRow.
		Map<String, Map<String, Object>> calculateResult = executeInsertData(param, batchSetParams);
		DynamicObject billTypeObj = model.getDataEntity().getDynamicObject("billtype");
		Map<String,String> defaultValMap=null;
		if (!SWCObjectUtils.isEmpty(billTypeObj)){
			String billTypeNumber = billTypeObj.getString("number");
			if(SWCStringUtils.isNotEmpty(billTypeNumber)){
				DynamicObjectCollection applyBillEntryColl = model.getEntryEntity("applybillent");
				DataEntityPropertyCollection applyBillEntryProp = applyBillEntryColl.getDynamicObjectType().getProperties();
				// The field keys of the entry, without "_id" suffixes, limit which bill-type
				// defaults are returned.
				Set<String> propKeySet=getEntityFieldKeyList("hcdm_applybill", "applybillent");
				Map<String, String> billTypeDefaultValMap = ApplyBillCommonHelper.getBillTypeDefaultVal(billTypeNumber, applyBillEntryProp, propKeySet);
				if(billTypeDefaultValMap!=null&&billTypeDefaultValMap.size()>0) {
					defaultValMap = billTypeDefaultValMap;
				}
			}
		}


        DynamicObjectType dynamicObjectType =  existEntry.getDynamicObjectType();
        DefaultValueCalculator defaultValueCalculator = new DefaultValueCalculator();
        DataEntityPropertyCollection properties = dynamicObjectType.getProperties();
        if(defaultValMap != null ) {
            for (Map.Entry<String, String> entry : defaultValMap.entrySet()) {
                String fieldKey = entry.getKey();
                IDataEntityProperty iDataEntityProperty = properties.get(fieldKey);
                Object entryValue = entry.getValue();
                // Date-time defaults are resolved through DefaultValueCalculator before they are
                // copied; other defaults are copied as the stored string.
                if (iDataEntityProperty instanceof DateTimeProp) {
                    entryValue = defaultValueCalculator.getValue(iDataEntityProperty, entryValue);
                }
                for (Map.Entry<String, Map<String, Object>> subEntry : calculateResult.entrySet()) {
                    // Apply the bill type default only where the row has no value yet
                    Map<String, Object> subEntryMap = subEntry.getValue();
                    Object value= subEntryMap.get(fieldKey);
                    // A default replaces a null value and also a value whose text is "0", so a
                    // calculated zero in that field is overwritten as well.
                    if (subEntryMap != null && (value == null || SWCStringUtils.equals(value.toString(),"0"))) {
                        subEntryMap.put(fieldKey, entryValue);
                    }
                }
            }
		}

        // The filtered map only feeds the error messages; every row in calculateResult is still
        // added at batchAddRow.
        Map<String, Map<String, Object>> filtered = PersonAdjHelper.filterMsgByErrorCode(calculateResult, ImmutableSet.of(PersonAdjBizMsg.ERROR_005), true);
        String opName = ResManager.loadKDString("\u6dfb\u52a0\u4eba\u5458","ApplyBillEdit_12", "swc-hcdm-formplugin", new Object[0]);
        List<String> errorMsg = generateErrorMsgByErrorCode(filtered, getCommonParam(new AdjAutoExecuteContext.Builder().operateName(opName).build()), ImmutableSet.of(PersonAdjBizMsg.ERROR_005));
		batchAddRow(model, calculateResult);
		this.getView().updateView("applybillent");
        // Runs after the rows are written and the view is refreshed, so the flags set while
        // filling the rows are the ones cleared.
        ignoredDataChanged();
        return new AddResult(false, errorMsg);
	}

    /**
     * Clears the biz-changed flags of the ignored entry fields so they do not mark the bill as modified.
     */
    private void ignoredDataChanged() {
        // Goes over every row of the entry, old and new, not only the rows added in this call.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("applybillent");
        DataEntityPropertyCollection propertyCollection = entryEntity.getDynamicObjectType().getProperties();
        for (DynamicObject tmp : entryEntity) {
            DataEntityState dataEntityState = tmp.getDataEntityState();
            for (String field : ignoredField) {
                IDataEntityProperty property = propertyCollection.get(field);
                if (property != null) {
                    dataEntityState.setBizChanged(property.getOrdinal(), false);
                    // For multi-basedata fields the item rows carry their own flags, so ordinals 0
                    // to 2 of each item are cleared as well.
                    if (property instanceof MulBasedataProp) {
                        DynamicObjectCollection dynamicObjectCollection = tmp.getDynamicObjectCollection(property);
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
        this.getModel().getDataChanged();
    }

	/**
	 * Collects the field keys of an entry, with any "_id" suffix removed.
	 * @param docEntityKey entity key
	 * @param entryName entry name
	 */
	private static Set<String> getEntityFieldKeyList(String docEntityKey, String entryName){
		Set<String> resultList =new HashSet<>(16);
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(docEntityKey);
		DataEntityPropertyCollection properties = mainType.getProperties();
		for(IDataEntityProperty property : properties){
			if(property instanceof EntryProp){
				String entryName1 = property.getName();
				if(entryName.equals(entryName1)){
					DataEntityPropertyCollection entryProperties = ((EntryProp) property)._collectionItemPropertyType.getProperties();
					for(IDataEntityProperty entryProperty : entryProperties){
						String fileName= entryProperty.getName();
						if(fileName.contains("_id")){
							resultList.add( fileName.substring(0, fileName.indexOf("_id")));
						}else{
							resultList.add(fileName);
						}
					}
				}
			}
		}
		return resultList;
	}

	/**
	 * Rows are created in one batch and filled in the iteration order of calculateResult;
	 * newRows[i] pairs the i-th map with the i-th new row index.
	 */
	private void batchAddRow(BillModel model, Map<String, Map<String, Object>> calculateResult) {
		if (CollectionUtils.isEmpty(calculateResult)) {
			return;
		}

		// Only keys that are fields of the entry are copied, so extra keys in a row map are
		// ignored.
		EntityType entityType = (EntityType) model.getDataEntityType().getAllEntities().get("applybillent");
        Set<String> filedSet = entityType.getFields().keySet();
		DataEntityPropertyCollection properties = entityType.getProperties();
		Map<String, Map<Object, DynamicObject>> queryDatMap = queryMulDataMap(calculateResult);
		// All row values are set between beginInit and endInit.
		model.beginInit();

		this.getModel().getDataEntity().getDynamicObject("salaryadjscm");
		// Must run before batchCreateNewEntryRow so that the new rows take their defaults from the
		// bill type.
		setDefValueProvider();

		int[] newRows = model.batchCreateNewEntryRow("applybillent", calculateResult.size());
		int i = 0;
		for (Map.Entry<String, Map<String, Object>> entry : calculateResult.entrySet()) {
			Map<String, Object> dataMap = entry.getValue();
			int rowIndex = newRows[i];
			for (String field : filedSet) {
				Object value = dataMap.get(field);
				// A null value is skipped, so the row keeps the default it got when it was
				// created.
				if(value == null) {
					continue;
				}
				IDataEntityProperty property = properties.get(field);
				// A List value on a multi-basedata field is a list of ids, which is turned into
				// item objects using the references loaded earlier; any other value is set as it
				// is.
				if (property instanceof MulBasedataProp && value instanceof List) {
					DynamicObjectCollection mulValue = genMulBaseDataCollection((List<Object>)value,queryDatMap.getOrDefault(field, Collections.emptyMap()), (MulBasedataProp) property);
					model.setValue(field, mulValue, rowIndex);
				} else {
					model.setValue(field, value, rowIndex);
				}
			}
            i++;

		}
		model.endInit();
	}

	/**
	 * Adds a BillTypeDefValueProvider built from the current "billtype.id" only when the current
	 * provider is of another class, so calling it again for every batch adds nothing.
	 */
	private void setDefValueProvider() {
		IDefValueProvider defValueProvider = (IDefValueProvider) this.getModel().getService(IDefValueProvider.class);
		LOGGER.info("[applybill] defValueProvider class name = {} ", defValueProvider.getClass().getName());
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // Make new entry rows take their defaults from the bill type
		if (!(defValueProvider instanceof BillTypeDefValueProvider)) {
			long defaultBillTypeId = dataEntity.getLong("billtype.id");
			this.getView().addService(IDefValueProvider.class, new BillTypeDefValueProvider(this.getView(), defaultBillTypeId));
		}
	}

    /**
     * Builds the error messages for the given error codes, grouped by adjustment file.
     * @param matchResult
     * @param errorCodeSet
     * @return
     */
    private List<String> generateErrorMsgByErrorCode(Map<String, Map<String, Object>> matchResult,
                                           Map<String, Object> commonParams, Set<PersonAdjBizMsg> errorCodeSet) {
        this.getModel().getDataEntity();
        Map<String, List<String>> msgResult = PersonAdjHelper.groupAndGenerateErrorMsgByErrorCode(matchResult, commonParams, "hcdm_applybill", errorCodeSet);
        Map<Integer, List<String>> msgMap = new LinkedHashMap<>();
        Map<Long, Integer> indexMap = new HashMap<>(16);
        AtomicInteger atomicInteger = new AtomicInteger(0);
        matchResult.forEach((key, dataMap) -> {
            Long tempFileId = MapUtils.getLong(dataMap,"adjfile", Long.MAX_VALUE);
            Integer index = indexMap.computeIfAbsent(tempFileId, item -> atomicInteger.getAndIncrement());
            List<String> msgs = msgMap.computeIfAbsent(index, item -> new ArrayList<>(10));
            msgs.addAll(msgResult.getOrDefault(key, Collections.emptyList()));
        });

        List<String> msgList = new ArrayList<>(10);
        // Group indexes run from 0 to one less than the counter, so the last pass of the loop only
        // finds an empty list.
        for (int i = 0; i <= atomicInteger.get(); i++) {
            msgList.addAll(msgMap.getOrDefault(i, Collections.emptyList()));
        }
        return msgList.stream().distinct().collect(Collectors.toList());
    }

    /**
     * Works the same way as generateErrorMsgByErrorCode, but filters messages by priority instead
     * of by error code. The priority is the bill's "loglevel" when the entity has that property,
     * else the BIZ_TIPS level.
     */
    private List<String> generateErrorMsg(Map<String, Map<String, Object>> matchResult, Map<String, Object> commonParams) {
        DynamicObject entity = this.getModel().getDataEntity();
        boolean isContainLogLevel = entity.getDataEntityType().getProperties().containsKey("loglevel");
        int msgPriority = PersonAdjMsgShowPriority.BIZ_TIPS.getLevel();
        if (isContainLogLevel) {
            msgPriority = entity.getInt("loglevel");
        }
        Map<String, List<String>> msgResult = PersonAdjHelper.groupAndGenerateErrorMsg(matchResult, commonParams, "hcdm_applybill", msgPriority);
        Map<Integer, List<String>> msgMap = new LinkedHashMap<>();
        Map<Long, Integer> indexMap = new HashMap<>(16);
        AtomicInteger atomicInteger = new AtomicInteger(0);
        matchResult.forEach((key, dataMap) -> {
            Long tempFileId = MapUtils.getLong(dataMap,"adjfile", Long.MAX_VALUE);
            Integer index = indexMap.computeIfAbsent(tempFileId, item -> atomicInteger.getAndIncrement());
            List<String> msgs = msgMap.computeIfAbsent(index, item -> new ArrayList<>(10));
            msgs.addAll(msgResult.getOrDefault(key, Collections.emptyList()));
        });

        List<String> msgList = new ArrayList<>(10);
        for (int i = 0; i <= atomicInteger.get(); i++) {
            msgList.addAll(msgMap.getOrDefault(i, Collections.emptyList()));
        }
        return msgList.stream().distinct().collect(Collectors.toList());
    }



    /**
	 * Loads the referenced data of all multi-basedata fields, as fieldKey - id - data.
	 * @param param
	 * @return
	 */
	private Map<String, Map<Object, DynamicObject>> queryMulDataMap(Map<String, Map<String, Object>> param) {
		BillModel model = (BillModel) this.getModel();
        EntityType entityType = (EntityType) model.getDataEntityType().getAllEntities().get("applybillent");
		Map<String, Map<Object, DynamicObject>> queryDatMap = new HashMap<>(16);
		Map<String, IDataEntityProperty> fields = entityType.getFields();
		Set<String> mulBaseDataFields = fields.entrySet().stream().filter(entry -> entry.getValue() instanceof MulBasedataProp)
				.map(Map.Entry::getKey).collect(Collectors.toSet());

		// Collect ids per field
		Map<String, Set<Object>> mulBaseDataFieldIdMap = new HashMap<>(16);
		param.forEach((key, dataMap) -> {
			for (String mulBaseDataField : mulBaseDataFields) {
				Object ids = dataMap.get(mulBaseDataField);
				// Only List values are read as id lists; any other value in a multi-basedata field
				// adds no ids.
				if (!(ids instanceof List)) {
					continue;
				}
				Set<Object> idSet = mulBaseDataFieldIdMap.computeIfAbsent(mulBaseDataField, item -> new HashSet<>(16));
				idSet.addAll((List<Object>) ids);
			}
		});

		mulBaseDataFieldIdMap.forEach((field, idSet) -> {
			// A field whose id set is empty gets no entry, so later lookups for it get an empty
			// map.
			if (CollectionUtils.isEmpty(idSet)) {
				return;
			}
            MulBasedataProp mulBasedataProp = (MulBasedataProp) fields.get(field);
			Map<Object, DynamicObject> loadDataMap = model.loadReferenceDataBatch((DynamicObjectType) mulBasedataProp.getComplexType(), idSet.toArray());
			queryDatMap.put(field, loadDataMap);
		});

		return queryDatMap;
	}


	/**
	 * Returns null, not an empty collection, when there are no ids or no loaded data, and setValue
	 * then receives null. An id missing from the loaded map still gives an item, with
	 * "fbasedataid" null and "fbasedataid_id" set to that id.
	 */
	private static DynamicObjectCollection genMulBaseDataCollection(List<Object> values, Map<Object, DynamicObject> cacheDataMap,MulBasedataProp property) {
        if (CollectionUtils.isEmpty(values) || CollectionUtils.isEmpty(cacheDataMap) || property == null) {
			return null;
		}

		return values.stream().map(id -> {
			// A new item of the property's item type is created for each id, keeping the order of
			// the id list.
			DynamicObject tempObject = (DynamicObject)property.getItemType().createInstance();
			DynamicObject dynamicObject = cacheDataMap.get(id);
			tempObject.set("fbasedataid", dynamicObject);
			tempObject.set("fbasedataid_id", id);
			return tempObject;
		}).collect(Collectors.toCollection(DynamicObjectCollection::new));
	}


    private Map<String, Map<String, Object>> executeInsertData(List<Map<String, Object>> param) {
        return executeInsertData(param, null);
    }

    /*
     * Adds employees to a salary adjustment application bill as a background task with a progress
     * dialog. handleAdjFileAsync registers the task and opens the modal progress form. It then runs on
     * a thread pool, splitting the input into batches of 500. Each batch goes through
     * executeInsertData, which fills defaults from the bill header and runs the person-data,
     * last-adjustment, standard-table and calculation helpers in turn. After every batch,
     * updateProgress rewrites a progress bean kept as JSON in the task's custom data. Once all batches
     * are done, the collected rows are added to the bill through batchAddRow and the model cache is
     * updated.
     */
    /**
     * @Description: 调薪申请单编辑页面插件
     */


	/**
	 * Turns raw input rows into calculated entry rows. Each row is copied, id fields are
	 * normalised to Long, and header defaults are applied. The rows are then keyed by match key
	 * and passed through the PersonAdjHelper chain. The returned map is whatever
	 * PersonAdjHelper.calculate produces for those keys.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Map<String, Object>> executeInsertData(List<Map<String, Object>> param,
			Map<String, Object> batchSetParams ) {

		// Insertion order keeps rows in input order for the helpers. If two rows produce the same
		// match key, the later row replaces the earlier one's value but keeps the earlier
		// position.
		Map<String, Map<String, Object>> matchParam = new LinkedHashMap<>(16);

		BillModel model = (BillModel) this.getModel();
		Date startDate = this.getEffectiveDate();

		Date endDate = TimelineServiceHelper.getSysMaxEffEndDate();
		DynamicObject dataEntity = (DynamicObject) model.getDataEntity(true);
		Long billCurrencyId = dataEntity.getLong("billcurrency.id");
		// 空值默认取单据头
		Long billScmId = dataEntity.getLong("salaryadjscm.id");

		dataEntity.getLong("exctable.id");

		dataEntity.getDate("exchangeratedate");

		String attributionType = dataEntity.getString("salaryadjrsn.attributiontype");
		Long billSalaryAdjRsnId = dataEntity.getLong("salaryadjrsn.id");
		// 定调薪侧栏批量设置获取用户手动填写的字段名
		Set<String> userFilledFields = new HashSet<>(16);
		// Whenever any batch-set value is present, "amount" is also recorded. The whole set
		// travels to the helpers inside the common parameter context.
		if (batchSetParams != null && !CollectionUtils.isEmpty(batchSetParams)) {
			userFilledFields.addAll(batchSetParams.keySet());
			userFilledFields.add("amount");// 已修改薪资步调金额的标志
		}

		for (Map<String, Object> item : param) {
			Map<String, Object> temMap = new HashMap<String, Object>(16);
			temMap.putAll(item);

			// Converting these ids to Long overwrites the copied values, so later lookups see
			// numbers even if the input held strings.
			temMap.put("adjfilev", MapUtils.getLong(item, "adjfilev"));
			temMap.put("adjfile", MapUtils.getLong(item, "adjfile"));
			temMap.put("standarditem", MapUtils.getLong(item, "standarditem"));
			// A row's own start date is kept; only rows without one get the bill's effective date.
			// The end date is always the system maximum effective end date.
			temMap.put("startdate", MapUtils.getObject(item, "startdate", startDate));
			temMap.put("enddate", endDate);
			temMap.put("currency", billCurrencyId);
			temMap.put("isinpermscope", true);
			// Batch-set values are applied after the defaults, so they override both the row's
			// values and the header defaults for any key they share.
			if (batchSetParams != null) {
				temMap.putAll(batchSetParams);
				temMap.put("_attributionType",
						MapUtils.getLong(batchSetParams, "entsalaryadjrsn.attributiontype"));
			}

			Long tempSalaryAdjRsnId = MapUtils.getLong(temMap, "entsalaryadjrsn");
			// A missing or zero reason falls back to the bill header reason and its attribution
			// type. This also overwrites any _attributionType set from the batch parameters. For
			// example, a row with entsalaryadjrsn 0 ends up carrying the header reason id.
			if (tempSalaryAdjRsnId == null || tempSalaryAdjRsnId == 0) {
				temMap.put("entsalaryadjrsn", billSalaryAdjRsnId);
				temMap.put("entsalaryadjrsn.attributiontype", attributionType);
				temMap.put("_attributionType", attributionType);
			}

			Long entSalaryScm = MapUtils.getLong(temMap, "entsalaryadjscm");
			// The scheme falls back to the header scheme only when the row and batch settings give
			// none or zero.
			if (entSalaryScm == null || entSalaryScm == 0) {
				temMap.put("entsalaryadjscm", billScmId);
			}

			String key = ApplyBillPersonHelper.genMatchKey(temMap);
			matchParam.put(key, temMap);
		}

		// This shared context carries the add-person operation name and the user-filled field set
		// to every helper call below.
		Map<String, Object> commonPram =
				this.getCommonParam(new AdjAutoExecuteContext.Builder().operateName(ResManager.loadKDString("添加人员", "ApplyBillEdit_12", "swc-hcdm-formplugin", new Object[0])).userFilledFields(userFilledFields).build());

		// 查询人员有效数据，获取人员信息
		Map<String, Map<String, Object>> queryPersonDataMap = PersonAdjHelper.queryPersonData(matchParam, commonPram);

		// 查询上次定调薪
		Map<String, Map<String, Object>> lastDecAdjSalary = PersonAdjHelper.queryLastDecAdjSalary(queryPersonDataMap, commonPram);

		// 调薪合计和调前合计金额计算
		ApplyBillCommonHelper.calAmountFields(lastDecAdjSalary);

		// 匹配标准表
		Map<String, Map<String, Object>> matchResult = PersonAdjHelper.matchStdTable(lastDecAdjSalary, commonPram);

		// 批量计算
		return PersonAdjHelper.calculate(matchResult, commonPram);
	}

	/**
	 * 人员新增异步处理
	 *
	 * @param insertDataList
	 *            人员信息
	 * @param checkTips
	 *            检查
	 */
	private void handleAdjFileAsync(List<Map<String, Object>> insertDataList, List<String> checkTips) {
		// Same as the three-argument form with no batch-set values, so only header defaults apply.
		this.handleAdjFileAsync(insertDataList, checkTips, null);
	}

	/**
	 * Runs on the page thread up to the executeOnce call; everything inside the lambda runs on a
	 * pool thread. insertDataList must not be null, because its size is read before any work
	 * starts.
	 */
	private void handleAdjFileAsync(List<Map<String, Object>> insertDataList, List<String> checkTips,
			Map<String, Object> batchSetParams ) {
		IDataModel billModel = this.getModel();
		DynamicObject dataEntity = (DynamicObject) billModel.getDataEntity(true);
		dataEntity.getDynamicObjectCollection("stditem");
		String pageId = this.getView().getPageId();
		// Progress is attached to the main view's page when there is one; otherwise it falls back
		// to this page.
		String rootPageId = ObjectUtils.isEmpty(this.getView().getMainView()) ? pageId : this.getView().getMainView().getPageId();
		String bgTaskName = ResManager.loadKDString("员工定调薪申请单添加人员", "DecAdjApprovalDetailPlugin_12", "swc-hcdm-formplugin", new Object[0]);
		Map<String, Object> params = new HashMap<>(16);
		// The empty params map is filled by initProgress and then handed to the progress form as
		// its custom parameters.
		String taskId = HRBackgroundTaskHelper.getInstance().createBaskgroundTask("swc_hcdm_adjaddperson", bgTaskName,
				true, rootPageId, pageId, params);
		HRBackgroundTaskHelper.getInstance().showBaskgroundTask(taskId);
		// Counts distinct non-zero adjfilev ids as the person count. For example, three rows with
		// adjfilev 5, 5 and 0 give a total of 3 and a person count of 1.
		Set<Long> adjFileVIdSet = new HashSet<>(16);
		insertDataList.forEach(dataMap -> {
			Long fileVId = MapUtils.getLong(dataMap, "adjfilev");
			if(fileVId == null || fileVId == 0){
				return;
			}
			adjFileVIdSet.add(fileVId);
		});
		int personCount = adjFileVIdSet.size();
		this.initProgress(taskId, insertDataList.size(), personCount, params);
		this.showProgressForm(params);
		// The page cache is flagged as adding people before the worker starts. Entries left from
		// an earlier add are removed.
		this.getView().getPageCache().put("CACHE_KEY_IS_ADD_PERSON_NOW", "true");
		this.getView().getPageCache().remove("changedEntryRow");
		this.getView().getPageCache().remove("CACHE_KEY_ADD_PERSON_IDS");
		// The caller's request context is captured here and set on the worker thread before any
		// service call runs.
		RequestContext ctx = RequestContext.get();

		String opName = ResManager.loadKDString("添加人员", "ApplyBillEdit_12", "swc-hcdm-formplugin", new Object[0]);
		DynamicObject entity = this.getModel().getDataEntity();
		// The message level is read from loglevel only when the bill entity has that property;
		// otherwise the business-tips level is used.
		boolean isContainLogLevel = entity.getDataEntityType().getProperties().containsKey("loglevel");
		// 默认业务提示级别
		int msgPriority = PersonAdjMsgShowPriority.BIZ_TIPS.getLevel();
		if (isContainLogLevel) {
			msgPriority = entity.getInt("loglevel");
		}
		int finalMsgPriority = msgPriority;
		ThreadPools.executeOnce("GET_DO_ADD_ADJ_PERSON_POOL", () -> {
			RequestContext.copyAndSet(ctx);
			int successCount = 0;
			int failCount = 0;
			int size = insertDataList.size();
			// Fixed-size batches bound each helper call. For example, 1200 rows become batches of
			// 500, 500 and 200.
			List<List<Map<String, Object>>> partition = Lists.partition(insertDataList, 500);
			Map<String, Map<String, Object>> result = new LinkedHashMap<>(16);
			for (int i = 0; i < partition.size(); i++) {
				List<Map<String, Object>> maps = partition.get(i);
				List<String> errorMsg = new ArrayList<>(10);
				// Pre-check tips are attached only to the first batch's message list, so they are
				// reported once.
				if (i == 0 && !CollectionUtils.isEmpty(checkTips)) {
					errorMsg.addAll(checkTips);
				}
				try {
					Map<String, Map<String, Object>> tempExecuteResult =
							this.executeInsertData(maps, batchSetParams);
					// Rows whose messages carry ERROR_005 are counted as failures, and the error
					// text for them is built from those rows.
					Map<String, Map<String, Object>> errorDataMap = PersonAdjHelper.filterMsgByErrorCode(
							tempExecuteResult, ImmutableSet.of(PersonAdjBizMsg.ERROR_005), true);

					List<String> msgList =
							this.generateErrorMsgByErrorCode(errorDataMap,
									this.getCommonParam(new AdjAutoExecuteContext.Builder().operateName(opName).build()), ImmutableSet.of(PersonAdjBizMsg
                            .ERROR_005));
					result.putAll(tempExecuteResult);
					successCount += tempExecuteResult.size();
					failCount += errorDataMap.size();
					errorMsg.addAll(msgList);
				} catch (Exception ex) {
					LOGGER.error("handleAdjFileAsync error", ex);
					failCount += maps.size();
				}
				// Progress is pushed after every batch. The end flag turns true when the success
				// and failure counts together reach the input size.
				this.updateProgress(taskId, size, successCount, failCount,
						successCount + failCount == insertDataList.size(), personCount, errorMsg);
			}
			// Rows from all successful batches are added in one call after the loop, followed by a
			// cache update.
			BillModel model = (BillModel) this.getModel();
			this.batchAddRow(model, result);
			this.getModel().updateCache();

		});
	}

	/**
	 * 使用hr进度类
	 *
	 * @param taskId
	 * @param totalCount
	 * @param successCount
	 * @param failCount
	 * @param isEnd
	 * @param personCount
	 * @param errorMsg
	 */
	private void updateProgress(String taskId, int totalCount, int successCount, int failCount, boolean isEnd,
			int personCount, List<String> errorMsg) {
		TaskResult taskResult = HRBackgroundTaskHelper.getInstance().getTaskResult(taskId);
		Map<String, Object> customData = new HashMap<>(16);
		if (taskResult != null && taskResult.getCustomData() != null) {
			customData = taskResult.getCustomData();
		}
		AdjBillProgressBean bean = null;
		Object beanObj = customData.get("ADD_ADJ_PERSON_DATA");
		// initProgress and earlier calls store the bean as a JSON string, so it is parsed back.
		// Any other stored value is cast directly.
		if (beanObj instanceof String) {
			bean = SerializationUtils.fromJsonString((String)beanObj, AdjBillProgressBean.class);
		} else {
			bean = (AdjBillProgressBean) beanObj;
		}
		if (bean == null) {
			bean = new AdjBillProgressBean();
			bean.setTotal(totalCount);
		}
		bean.setErrorMsgList(errorMsg);
		bean.setSuccess(successCount);
		bean.setFail(failCount);
		totalCount = bean.getTotal();
		// For example, a total of 1200 with 500 successes and 250 failures leaves 450 waiting.
		bean.setWait(totalCount - successCount - failCount);
		bean.setOtherTotal(personCount);

		if (isEnd) {
			bean.setEndTime(new Date());
		}
		// With a zero total nothing is fed back, which also avoids dividing by zero.
		if (totalCount != 0) {
			double deal = successCount + failCount;
			// The percentage is truncated toward zero: 750 of 1200 gives 62.5, stored as 62.
			double progress = (deal / totalCount) * 100;
			bean.setProgress((int)progress);
			customData.put("ADD_ADJ_PERSON_DATA", SerializationUtils.toJsonString(bean));
			customData.put("taskId", taskId);
			HRBackgroundTaskHelper.getInstance().feedbackProgress(taskId, (int)progress, "", customData);
			String status = "";
			// COMPLETED is sent only when every row is counted; otherwise the status stays empty.
			if (totalCount == successCount + failCount) {
				status = "COMPLETED";
				bean.setProgress(100);
			}
			HRBackgroundTaskHelper.getInstance().feedbackStatus(taskId, status, "", customData);
		}
	}

	/**
	 * Opens the modal hcdm_addadjprogress form using the task's custom data, which holds taskId
	 * and the JSON bean. The close callback is registered under this class name with the id
	 * CALLBACK_CLOSE_ASYNC_ADD_PERSON.
	 */
	public FormShowParameter showProgressForm(Map<String, Object> customParams) {
		FormShowParameter fsp = new FormShowParameter();
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setFormId("hcdm_addadjprogress");
		fsp.setCustomParams(customParams);
		fsp.setCustomParam("ADD_ADJ_PERSON_DATA", customParams.get("ADD_ADJ_PERSON_DATA"));
		fsp.setCloseCallBack(new CloseCallBack(ApplyBillEdit.class.getName(), "CALLBACK_CLOSE_ASYNC_ADD_PERSON"));

		IFormView showView = this.batchSetPageView;
		if (showView == null || this.closeAfterDone) {
			showView = this.getView();
		}
		showView.showForm(fsp);
		return fsp;
	}

	/**
	 * Writes a starting bean into customData, with every row waiting and progress 0. It then
	 * reports zero progress and an empty status so the progress form has data as soon as it opens.
	 * The same map is returned and later reused by showProgressForm.
	 */
	private Map<String, Object> initProgress(String taskId, int total, int peronCount, Map<String, Object> customData) {
		AdjBillProgressBean bean = new AdjBillProgressBean();
		bean.setStartTime(new Date());

		bean.setTotal(total);
		bean.setWait(total);
		bean.setProgress(0);
		bean.setOtherTotal(peronCount);
		customData.put("ADD_ADJ_PERSON_DATA", SerializationUtils.toJsonString(bean));
		customData.put("taskId", taskId);
		HRBackgroundTaskHelper.getInstance().feedbackProgress(taskId, 0, "", customData);
		HRBackgroundTaskHelper.getInstance().feedbackStatus(taskId, "", "", customData);
		return customData;
	}

	/**
	 * Builds warning texts in a fixed order. First come items missing from a file's salary scheme,
	 * then items already on the entry, then files with nothing left to add. It stops as soon as
	 * the list exceeds 100 entries, so at most 101 are returned. Files or items without a loaded
	 * object are logged and skipped.
	 */
	private List<String> assembleTipMessage(Map<Object, DynamicObject> partFileObjMap,
			Map<Long, List<Long>> notExistStdScmTipsMap, List<Long> allExistTipsList,
			Map<Long, List<Long>> duplicateFileItemMap, Map<Object, DynamicObject> stdItemObjMap,
			Map<Long, Set<String>> itemIdOfStdScmMap, Set<Long> billStdItemIdSet) {
		List<String> tipsMessageList = new ArrayList<>(10);
		LOGGER.debug("notExistStdScmTipsMap = {}", SerializationUtils.toJsonString(notExistStdScmTipsMap));
		for (Map.Entry<Long, List<Long>> entry : notExistStdScmTipsMap.entrySet()) {
			Long adjFileId = entry.getKey();
			DynamicObject adjFileDy = partFileObjMap.get(adjFileId);
			if (adjFileDy == null) {
				LOGGER.error("adjFileId = {} ,adjFileDy is null", new Object[] { adjFileId });
				continue;
			}
			String adjFileNumber = adjFileDy.getString("number");
			String personName = adjFileDy.getString("employee.name");
			String employeeNumber = adjFileDy.getString("employee.empnumber");
			List<Long> itemList = entry.getValue();
			for (Long itemId : itemList) {
				DynamicObject obj = stdItemObjMap.get(itemId);
				if (obj == null) {
					LOGGER.error("itemId = {} ,itemDy is null", new Object[] { itemId });
					continue;
				}
				tipsMessageList.add(ResManager.loadKDString(
						"档案编号（{0}）：{1}（{2}）的薪酬体系未包含或薪酬体系应用范围未设置“{3}”。", "ApplyBillEdit_5", "swc-hcdm-formplugin", new Object[] {
								adjFileNumber, personName, employeeNumber, obj.getString("name")
				}));
				if (tipsMessageList.size() > 100) {
					return tipsMessageList;
				}
			}
		}

		for (Map.Entry<Long, List<Long>> entry : duplicateFileItemMap.entrySet()) {
			Long adjFileId = entry.getKey();
			DynamicObject adjFileDy = partFileObjMap.get(adjFileId);
			if (adjFileDy == null) {
				LOGGER.error("adjFileId = {} ,adjFileDy is null", new Object[] { adjFileId });
				continue;
			}
			String adjFileNumber = adjFileDy.getString("number");
			String personName = adjFileDy.getString("employee.name");
			String employeeNumber = adjFileDy.getString("employee.empnumber");
			List<Long> itemList = entry.getValue();
			for (Long itemId : itemList) {
				DynamicObject obj = stdItemObjMap.get(itemId);
				if (obj == null) {
					LOGGER.error("itemId = {} ,itemDy is null", new Object[] { itemId });
					continue;
				}
				tipsMessageList.add(ResManager.loadKDString(
						"档案编号（{0}）：{1}（{2}）的定调薪项目“{3}”已添加至分录中，不可重复添加。", "ApplyBillEdit_21", "swc-hcdm-formplugin", new Object[] {
								adjFileNumber, personName, employeeNumber, obj.getString("name")
				}));
				if (tipsMessageList.size() > 100) {
					return tipsMessageList;
				}
			}
		}

		// Files without a standard scheme, or whose scheme maps to no items, produce no message.
		for (Long adjFileId : allExistTipsList) {
			DynamicObject adjFileDy = partFileObjMap.get(adjFileId);
			if (adjFileDy == null) {
				LOGGER.error("adjFileId = {} ,adjFileDy is null", new Object[] { adjFileId });
				continue;
			}
			long stdScmId = adjFileDy.getLong("stdscm.id");
			if (stdScmId == 0) {
				continue;
			}

			Set<String> stdScmToStructAndItemSet = itemIdOfStdScmMap.get(stdScmId);
			if (stdScmToStructAndItemSet == null || stdScmToStructAndItemSet.size() == 0) {
				continue;
			}
			// Each scheme entry is split on "#" and its second part is parsed as the item id. A
			// value such as "7#42" yields 42.
			Set<Long> allStdScmItemIds = stdScmToStructAndItemSet.stream()
					.map(item -> Long.parseLong(item.split("#")[1])).collect(Collectors.toSet());
			// The message is added when the bill has no items yet, or when the bill already holds
			// every item of the file's scheme. Any other file is skipped.
			if (!CollectionUtils.isEmpty(billStdItemIdSet) && !billStdItemIdSet.containsAll(allStdScmItemIds)) {
				continue;
			}
			String adjFileNumber = adjFileDy.getString("number");
			String personName = adjFileDy.getString("employee.name");
			String employeeNumber = adjFileDy.getString("employee.empnumber");
			tipsMessageList.add(ResManager.loadKDString(
					"档案编号（{0}）：{1}（{2}）薪酬体系下所包含的定调薪项目已添加至定调薪明细信息中，暂无可添加的定调薪项目。", "ApplyBillEdit_15",
					"swc-hcdm-formplugin", new Object[] {adjFileNumber, personName, employeeNumber}));
			if (tipsMessageList.size() > 100) {
				return tipsMessageList;
			}
		}
		return tipsMessageList;
	}

	/**
	 * Fills cacheAdjItemMap with id and name rows from hsbs_standarditem. Only ids not already
	 * cached are loaded, and no query is made when all are present.
	 */
	private void queryAdjItemInfo(Set<Long> stdScmToItemSet, Map<Long, DynamicObject> cacheAdjItemMap) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_standarditem");
		Set<Long> queryItemIdSet = new HashSet<>(stdScmToItemSet.size());

		for (Long itemId : stdScmToItemSet) {
			if (cacheAdjItemMap.get(itemId) == null) {
				queryItemIdSet.add(itemId);
			}
		}
		if (queryItemIdSet.size() == 0) {
			return;
		}
		QFilter filter = new QFilter("id", "in", queryItemIdSet);
		DynamicObjectCollection adjItemColl =
				helper.queryOriginalCollection("id,name", new QFilter[] {filter});
		for (DynamicObject adjItemDy : adjItemColl) {
			cacheAdjItemMap.put(adjItemDy.getLong("id"), adjItemDy);
		}
	}

    /*
     * Guards edits to three fields of an apply bill form: the bill country, the salary adjustment
     * reason and the multi-select standard items. Each change first checks for a one-shot page cache
     * flag, so that a value restored after a cancel is not handled again. When entry rows or settings
     * would be lost, the old and new values are stored in the page cache and a confirm dialog is shown
     * under a fixed callback id. The after-confirm methods read the cache back to delete rows or clear
     * fields. The after-cancel methods put the old value back. For standard items, the code works out
     * which items to add for each archive version and which to delete, checks the projected row count
     * against the limit, and passes a JSON map to a confirm page.
     */


    /**
     * Normalizes the new country to an id, caches the old and new values, and either asks for
     * confirmation or clears the dependent fields at once.
     */
    private void handleCountryBeforePropertyChange(Object newValue, Object oldValue) {
        String countryConfirmFlag = getPageCache().get("countryconfirmflag");
        // The flag is removed as it is read, so only the single change caused by a cancel-restore
        // is skipped. The next real user change is handled normally.
        if (countryConfirmFlag != null) {
            getPageCache().remove("countryconfirmflag");
            return;
        }
        DynamicObjectCollection entryEntityList = getModel().getEntryEntity("applybillent");
        Long newCountryValueObj = null;
        // The new value may be a full DynamicObject or a bare Long id. Any other type leaves the
        // id null, and then no new country is cached.
        if (newValue instanceof DynamicObject) {
            newCountryValueObj = ((DynamicObject) newValue).getLong("id");
        } else if (newValue instanceof Long) {
            newCountryValueObj = (Long) newValue;
        }
        DynamicObject oldCountryValueObj = (DynamicObject) oldValue;
        //旧国家序列化
        if (oldCountryValueObj != null) {
            // The whole old country object is serialized with its own type so that a cancel can
            // put back the same object, not just its id.
            getView().getPageCache().put("pagecache_billcountryolddata", DynamicObjectSerializeUtil.serialize(new Object[] {oldCountryValueObj},
                oldCountryValueObj.getDynamicObjectType()));
        }
        //新国家序列化
        if (newCountryValueObj != null) {
            // Only the new country's id is stored, as a decimal string. doCountryAfterConfirm
            // reads it back with Long.parseLong.
            getView().getPageCache().put("pagecache_billcountrynewdata", String.valueOf(newCountryValueObj));
        }
        List<String> tipsMessageList = new ArrayList<>(10);
        ApplyBillFormUtils.getAttributionType(getModel().getDataEntity());
        String title = ResManager.loadKDString("修改或删除国家/地区，相关数据将被清空。", "ApplyBillEdit_01", "swc-hcdm-formplugin", new Object[0]);
        // A tip is added only for data that would be lost: any entry rows, and a selected salary
        // adjustment scheme, whose name fills %1$s.
        if (entryEntityList.size() > 0) {
            tipsMessageList.add(ResManager.loadKDString("定调薪明细信息：列表中所有定调薪人员定调薪数据。", "ApplyBillEdit_02", "swc-hcdm-formplugin", new Object[0]));
        }
        Object salaryAdjScm = getModel().getValue("salaryadjscm");
        if (salaryAdjScm != null) {
            DynamicObject salaryAdjScmObj = (DynamicObject) salaryAdjScm;
            String tips = String.format(Locale.ROOT, ResManager.loadKDString("定调薪方案：%1$s", "ApplyBillEdit_04", "swc-hcdm-formplugin", new Object[0]), new Object[]{salaryAdjScmObj.getString("name")});
            tipsMessageList.add(tips);
        }
        // With at least one tip, the lines are joined with CRLF and confirmation is asked under
        // "callbackid_changebillcountry". With none, the scheme and standard items are cleared
        // with no prompt.
        if (tipsMessageList.size() > 0) {
            getView().showConfirm(title, StringUtils.join(tipsMessageList.toArray(), "\r\n"), MessageBoxOptions.OKCancel, null, new ConfirmCallBackListener("callbackid_changebillcountry"));
        } else {
            //没有需要提示的数据,直接清空定调薪方案和标准项
            getModel().setValue("salaryadjscm", null);
            getModel().setValue("stditem", null);
        }
    }

    /**
     * A missing cache entry counts as id 0. For example, with no old country and new id 1001, 0 !=
     * 1001, so all rows are deleted and the scheme and standard items are cleared. When the ids
     * are equal, nothing is cleared.
     */
    private void doCountryAfterConfirm() {
        String oldCountryJson = getView().getPageCache().get("pagecache_billcountryolddata");
        String newCountryJson = getView().getPageCache().get("pagecache_billcountrynewdata");
        MainEntityType dataEntityType = (MainEntityType) EntityMetadataCache.getDataEntityType("bd_country");
        DynamicObject oldValue = null;
        long oldCountryId = 0;
        if (StringUtils.isNotEmpty(oldCountryJson)) {
            Object[] oldValueObjArray = DynamicObjectSerializeUtil.deserialize(oldCountryJson, dataEntityType);
            oldValue = (DynamicObject) oldValueObjArray[0];
            oldCountryId = oldValue.getLong("id");
        }
        long newCountryId = 0L;
        if (StringUtils.isNotEmpty(newCountryJson)) {
            newCountryId = Long.parseLong(newCountryJson);
        }
        if (oldCountryId != newCountryId) {
            //修改国家
            getModel().deleteEntryData("applybillent");
            // Refreshes the grid so the deleted rows also disappear from the page.
            getView().updateView("applybillent");
            //清空定调薪方案和标准项
            getModel().setValue("salaryadjscm", null);
            getModel().setValue("stditem", null);
        }
        // Totals are recalculated on both paths, even when no rows were removed.
        ApplyBillFormUtils.calPersonAndAmount(getView());
    }

    /**
     * The flag is set before setValue, so the change event fired by restoring the old country is
     * skipped by handleCountryBeforePropertyChange instead of prompting again. When no old value
     * was cached, the field is cleared without setting the flag.
     */
    private void doCountryAfterCancel() {
        String oldCountryJson = getView().getPageCache().get("pagecache_billcountryolddata");
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("bd_country");
        if (StringUtils.isNotEmpty(oldCountryJson)) {
            Object[] oldValueObjs = DynamicObjectSerializeUtil.deserialize(oldCountryJson, dataEntityType);
            DynamicObject oldValue = (DynamicObject) oldValueObjs[0];
            getPageCache().put("countryconfirmflag", "true");
            getModel().setValue("billcountry", oldValue);
        } else {
            getModel().setValue("billcountry", null);
        }
    }

    /**
     * Runs when the salary adjustment reason changes. For a non-null new reason, the confirm
     * template id comes from the current scheme: decconfirmtpl for DECATTRTYPE, adjconfirmtpl for
     * ADJATTRTYPE, and 0 for any other type. The result is written to decadjconfirmtpl before any
     * row check.
     */
    private void onHandleSalaryAdjRsnChanged(DynamicObject newValueObj, DynamicObject oldValueObj) {
        String confirmFlag = getPageCache().get("salaryadjrsnconfirmflag");
        if (confirmFlag != null) {
            getPageCache().remove("salaryadjrsnconfirmflag");
            return;
        }
        if (newValueObj != null) {
            String newAttrButType = newValueObj.getString("attributiontype");
            DynamicObject dataEntity = getModel().getDataEntity();
            Long confirmTplId = 0L;
            if (AdjAttributionTypeEnum.DECATTRTYPE.getCode().equals(newAttrButType)) {
                confirmTplId = dataEntity.getLong("salaryadjscm.decconfirmtpl.id");
            }
            if (AdjAttributionTypeEnum.ADJATTRTYPE.getCode().equals(newAttrButType)) {
                confirmTplId = dataEntity.getLong("salaryadjscm.adjconfirmtpl.id");
            }
            DynamicObject confirmTpl = queryAdjConfirmTemplate(confirmTplId);
            getModel().setValue("decadjconfirmtpl", confirmTpl);
        }

        // With no entry rows nothing can be lost, so the change is applied directly through
        // doSalaryRsnChange, with no dialog.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("applybillent");
        if (entryEntity.size() > 0) {
            String title = ResManager.loadKDString("修改定调薪类型，以下数据存在关联关系，将被清空。", "ApplyBillEdit_05", "swc-hcdm-formplugin", new Object[0]);
            List<String> tipsMessageList = new ArrayList<>(10);
            //旧数据序列化
            if (oldValueObj != null) {
                // The old reason is cached before the early returns below, so the cache always
                // holds the latest old value, even when no dialog follows.
                getView().getPageCache().put("pagecache_salaryadjrsnolddata", DynamicObjectSerializeUtil.serialize(new Object[] {oldValueObj},
                    oldValueObj.getDynamicObjectType()));
            }
            if (newValueObj != null) {
                //定调薪类型没有变化则不提示
                String newAttrButType = newValueObj.getString("attributiontype");
                if (oldValueObj != null) {
                    // No prompt is needed when the record is the same or the attribution type is
                    // unchanged, since the rows stay valid. It is also skipped when there was no
                    // previous reason and the new one is DECATTRTYPE. These returns leave the rows
                    // untouched and do not call doSalaryRsnChange.
                    if (newValueObj.getLong("id") == oldValueObj.getLong("id") || newValueObj.getString("attributiontype").equals(oldValueObj.getString("attributiontype"))) {
                        return;
                    }
                } else if (oldValueObj == null && AdjAttributionTypeEnum.DECATTRTYPE.getCode().equals(newAttrButType)) {
                    return;
                }
                //新数据序列化
                if (newValueObj != null) {
                    getView().getPageCache().put("pagecache_salaryadjrsnnewdata", DynamicObjectSerializeUtil.serialize(new Object[] {newValueObj},
                        newValueObj.getDynamicObjectType()));
                }
            }
            String message = ResManager.loadKDString("定调薪明细信息：列表中所有定调薪人员定调薪数据。", "ApplyBillEdit_06", "swc-hcdm-formplugin", new Object[0]);
            tipsMessageList.add(message);
            // The single detail line is joined and shown under "callbackid_changesalaryadjrsn",
            // and the after-confirm or after-cancel method acts on the answer.
            getView().showConfirm(title, StringUtils.join(tipsMessageList.toArray(), "\r\n"), MessageBoxOptions.OKCancel, null, new ConfirmCallBackListener("callbackid_changesalaryadjrsn"));
        } else {
            doSalaryRsnChange(oldValueObj, newValueObj);
        }
    }

    /**
     * Clears rows when the new reason is null, or when both reasons exist and their attribution
     * types differ. Example: old ADJATTRTYPE, new DECATTRTYPE, so rows are deleted. No old reason
     * with a new one keeps the rows.
     */
    private void doSalaryRsnChange(DynamicObject oldRsnValue, DynamicObject newRsnValue) {
        if (newRsnValue == null) {
            getModel().deleteEntryData("applybillent");
        } else {
            // 新的属性类型
            String newAttrButType = newRsnValue.getString("attributiontype");
            if (oldRsnValue != null) {
                // 旧的属性类型
                String oldAttrButType = oldRsnValue.getString("attributiontype");
                if (!newAttrButType.equals(oldAttrButType)) {
                    getModel().deleteEntryData("applybillent");
                }
            }
        }
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // Read from the model rather than from the parameters, so it reflects the value now in the
        // field. An empty type falls back to ADJATTRTYPE for the exchange rate date tips.
        String attributionType = dataEntity.getString("salaryadjrsn.attributiontype");
        if (SWCStringUtils.isEmpty(attributionType)) {
            // 默认调薪类型
            attributionType = AdjAttributionTypeEnum.ADJATTRTYPE.getCode();
        }
        ApplyBillFormUtils.calPersonAndAmount(getView());
        ApplyBillFormUtils.changeExchangeRateDateTips(attributionType,this.getView());
    }

    /**
     * Rebuilds both reasons from the cache entries written by onHandleSalaryAdjRsnChanged, using
     * the hsbs_salaryadjustrsn type. A missing entry becomes null, which doSalaryRsnChange reads
     * as a cleared reason (new) or as no previous reason (old).
     */
    private void doSalaryRsnAfterConfirm() {
        String oldSalaryRsnJson = getView().getPageCache().get("pagecache_salaryadjrsnolddata");
        String newSalaryRsnJson = getView().getPageCache().get("pagecache_salaryadjrsnnewdata");
        MainEntityType salaryAdjRsnEntityType = EntityMetadataCache.getDataEntityType("hsbs_salaryadjustrsn");
        DynamicObject oldRsnValue = null;
        DynamicObject newRsnValue = null;
        if (StringUtils.isNotEmpty(oldSalaryRsnJson)) {
            Object[] oldValueObjArray = DynamicObjectSerializeUtil.deserialize(oldSalaryRsnJson, salaryAdjRsnEntityType);
            oldRsnValue = (DynamicObject) oldValueObjArray[0];
        }
        if (StringUtils.isNotEmpty(newSalaryRsnJson)) {
            Object[] newValueObjArray = DynamicObjectSerializeUtil.deserialize(newSalaryRsnJson, salaryAdjRsnEntityType);
            newRsnValue = (DynamicObject) newValueObjArray[0];
        }
        //按新旧定调薪类型处理分录数据
        doSalaryRsnChange(oldRsnValue, newRsnValue);
    }

    /**
     * Mirrors doCountryAfterCancel: the flag makes onHandleSalaryAdjRsnChanged skip the change
     * fired by restoring the old reason.
     */
    private void doSalaryRsnAfterCancel() {
        String oldSalaryRsnJson = getView().getPageCache().get("pagecache_salaryadjrsnolddata");
        MainEntityType salaryAdjRsnEntityType = EntityMetadataCache.getDataEntityType("hsbs_salaryadjustrsn");
        if (StringUtils.isNotEmpty(oldSalaryRsnJson)) {
            Object[] oldValueObjArray = DynamicObjectSerializeUtil.deserialize(oldSalaryRsnJson, salaryAdjRsnEntityType);
            DynamicObject oldValue = (DynamicObject) oldValueObjArray[0];
            getPageCache().put("salaryadjrsnconfirmflag", "true");
            getModel().setValue("salaryadjrsn", oldValue);
        } else {
            getModel().setValue("salaryadjrsn", null);
        }
    }

    /**
     * Handles changes to the multi-select standard items. It returns early once on the flag, and
     * always when the bill has no rows. The new value is normalized to an id array from three
     * shapes: an Object[], the keys of a map, or a multi-basedata collection read through
     * fbasedataid.id.
     */
    private void onHandleStdItemChanged(Object newValue, Object oldValue) {
        String stdItemConfirmFlag = getPageCache().get("stditemconfirmflag");
        if (stdItemConfirmFlag != null) {
            // 流程进行(防止循环引用触发执行)
            getPageCache().remove("stditemconfirmflag");
            return;
        }
        // 没有录入明细时，增删标准项无需提示
        int rowCount = getModel().getEntryRowCount("applybillent");
        if (rowCount == 0) {
            return;
        }
        Object[] newStdItemValueObj = null;
        if (newValue instanceof Object[]) {
            newStdItemValueObj = (Object[]) newValue;
        } else if (newValue instanceof Map) {
            newStdItemValueObj = ((LinkedHashMap) newValue).keySet().toArray();
        } else if (newValue instanceof MulBasedataDynamicObjectCollection) {
            newStdItemValueObj = ((MulBasedataDynamicObjectCollection) newValue).stream().map(item -> item.getLong("fbasedataid.id")).toArray();
        }
        DynamicObjectCollection oldStdItemValueObj = (DynamicObjectCollection) oldValue;
        List<Long> stdItemOldIdList = new ArrayList<>(10);
        if (oldStdItemValueObj != null) {
            // The old selection's ids are cached as a JSON array under pagecache_stditemolddata,
            // and the new ids under pagecache_stditemnewdata.
            MulBasedataDynamicObjectCollection stdItemOldValue = (MulBasedataDynamicObjectCollection) oldValue;
            stdItemOldIdList = stdItemOldValue.stream().map(item -> item.getLong("fbasedataid.id")).collect(Collectors.toList());
            getView().getPageCache().put("pagecache_stditemolddata", JSON.toJSONString(stdItemOldIdList));
        }
        //新标准项
        if (newStdItemValueObj != null) {
            getView().getPageCache().put("pagecache_stditemnewdata", JSON.toJSONString(newStdItemValueObj));
        }
        //当前选择的新标准项
        List<Long> stdItemNewIdList = new ArrayList<>(10);
        if (newStdItemValueObj != null) {
            for (Object stdItemId : newStdItemValueObj) {
                // Each element is cast to Long, so the normalized new value must hold Long ids.
                stdItemNewIdList.add((Long) stdItemId);
            }
        }
        //分录数据
        DynamicObjectCollection entryObjs = getModel().getDataEntity(true).getDynamicObjectCollection("applybillent");
        //已存在的标准项
        Set<Long> entryExistItemIds = new HashSet<>(16);
        // Rows with item id 0 (no standard item) are ignored, so they never count as deletions.
        // Below, deletions are ids on rows but not in the new selection, and additions are
        // selected ids on no row. Example: rows hold {1,2} and the new selection is [2,3], so
        // delete [1] and add [3].
        for (DynamicObject entryObj : entryObjs) {
            long itemId = entryObj.getLong("standarditem.id");
            if (itemId != 0L) {
                entryExistItemIds.add(itemId);
            }
        }
        //要删除的标准项
        List<Long> deleteStdItemList = entryExistItemIds.stream().filter(element -> !stdItemNewIdList.contains(element)).collect(Collectors.toList());
        //要增加的标准项
        List<Long> addStdItemList = stdItemNewIdList.stream().filter(element -> !entryExistItemIds.contains(element)).collect(Collectors.toList());
        //展示增删标准项的确认框
        showAddAndDeleteStdItemConfirmPage(addStdItemList, deleteStdItemList, oldValue);
        // Totals are recalculated right after the dialog is requested, before the user answers it.
        ApplyBillFormUtils.calPersonAndAmount(getView());
    }

    /**
     * 展示增删标准项的确认框
     *
     * @param addStdItemList    新增标准项列表
     * @param deleteStdItemList 删除标准项列表
     * @param oldValue          标准项旧值
     */
    private void showAddAndDeleteStdItemConfirmPage(List<Long> addStdItemList, List<Long> deleteStdItemList, Object oldValue) {

        // 获取单据现有的分录数据
        DynamicObjectCollection fileItemObjs = getModel().getDataEntity(true).getDynamicObjectCollection("applybillent");

        // 汇总所有的人员信息
        Map<Object, DynamicObject> partFileObjMap = new HashMap<>(16);
        // Collects each distinct archive by primary key, so several rows of one person give one
        // entry. Rows without an archive are logged with their seq and skipped.
        for (DynamicObject adjPersonDyObj : fileItemObjs) {
            DynamicObject adjFile = adjPersonDyObj.getDynamicObject("adjfile");
            if (adjFile == null) {
                LOGGER.error("第{0}行分录定调薪档案为空", adjPersonDyObj.getInt("seq"));
                continue;
            }
            partFileObjMap.put(adjFile.getPkValue(), adjFile);
        }

        // 根据人员信息，匹配各个人员最新的薪酬方案，通过最新的薪酬方案中的标准项和待添加的标准项做匹配
        Map<Long, List<AddFileReturnData>> matchResultMap = getFileStdScmByPerson(partFileObjMap);
        // 汇总人员已有的定调薪标准项,哪些人有哪些标准项
        Map<Long, List<Long>> fileToItemMap = getFileToItemMap(fileItemObjs);
        // 获取需要增加的标准项,哪些人需要增加哪些标准项
        Map<Long, Set<Long>> addStdItemMap = getAddStdItemMap(addStdItemList, fileToItemMap, matchResultMap);
        // 获取需要删除的标准项,哪些人需要删除哪些标准项
        Map<Long, List<Long>> deleteStdItemMap = getDeleteStdItemMap(deleteStdItemList, fileToItemMap);
        // 获取各个标准项的数据
        Map<Object, DynamicObject> stdItemObjMap = getStdItemObjMap(addStdItemMap);

        // 生成个性化提示词
        List<String> addStdItemTipsMessageList = getAddStdItemTipsMessageList(addStdItemMap, stdItemObjMap, matchResultMap, partFileObjMap);
        // Deletion tips come from the global delete list and the rows, while addition tips come
        // from the per-archive results. Sorting the merged list makes the message order
        // independent of map iteration order.
        List<String> deleteStdItemTipsMessageList = getDeleteStdItemTipsMessageList(deleteStdItemList, fileItemObjs);
        addStdItemTipsMessageList.addAll(deleteStdItemTipsMessageList);
        Collections.sort(addStdItemTipsMessageList);

        // 提示词不为0,则采用弹窗形式提示
        if (addStdItemTipsMessageList.size() > 0) {
            // Holds the per-archive-version additions under "addStdItem" and the per-archive
            // deletions under "deleteStdItem". It is serialized to JSON for the confirm page.
            Map<String, Object> addAndDeleteStdItemMap = new HashMap<>(2);
            addAndDeleteStdItemMap.put("addStdItem", addStdItemMap);
            addAndDeleteStdItemMap.put("deleteStdItem", deleteStdItemMap);

            // 校验增删后的分录行数不能超过单据的最大行数
            int addSum = addStdItemMap.values().stream().mapToInt(Set::size).sum();
            int deleteSum = deleteStdItemMap.values().stream().mapToInt(List::size).sum();

            DynamicObjectCollection entry = getModel().getDataEntity(true).getDynamicObjectCollection("applybillent");
            int maxRowNum = ApplyBillPersonHelper.getMaxRowNum();
            int maxEmployeeNum = ApplyBillPersonHelper.getMaxFileNum();
            if (entry.size() + addSum - deleteSum > maxRowNum) {
                this.getView().showTipNotification(ResManager.loadKDString("请确保同一个单据中，人员数量在{0}人及行数据在{1}条以内。",
                        "ApplyBillEdit_2", "swc-hcdm-formplugin", new Object[] {maxEmployeeNum, maxRowNum}));
                // 超过最大行数，直接恢复原数据
                doChangeStdItemAfterCancel();
                return;
            }

            //需要处理的人员和标准项列表
            String addAndDeleteStdItemMapJson = JSON.toJSONString(addAndDeleteStdItemMap);
            // The callback id "callbackid_changestditem" identifies this dialog's answer.
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("callbackid_changestditem");
            // 展示确认框
            this.showConfirmPage(addAndDeleteStdItemMapJson, addStdItemTipsMessageList, confirmCallBackListener);
        }
    }

    /**
     * 获取单据人员最新的定调薪档案
     *
     * @param fileItemObjs 人员
     * @return 按定调薪档案版本id分组的人员最新的定调薪档案
     */
    private Map<Long, List<AddFileReturnData>> getFileStdScmByPerson(Map<Object, DynamicObject> fileItemObjs) {
        // The lookup uses the bill's effectivedate, and the results are grouped by archive version
        // id. One version can carry several results, one per standard item.
        Date effectiveDate = getModel().getDataEntity().getDate("effectivedate");
        List<AddFileReturnData> returnDataList = ApplyBillPersonHelper.getAddAdjFileReturnData(fileItemObjs, effectiveDate);
        return returnDataList.stream().collect(Collectors.groupingBy(AddFileReturnData::getAdjFileVId));
    }

    /**
     * Every archive gets a list even when its rows have no standard item, so an empty list means
     * the archive is present with no items. Rows without an archive are grouped under id 0.
     */
    private Map<Long, List<Long>> getFileToItemMap(DynamicObjectCollection fileItemObjs) {
        Map<Long, List<Long>> fileToItemMap = new HashMap<>(fileItemObjs.size());
        for (DynamicObject fileItemObj : fileItemObjs) {
            // 获取定调薪档案id
            long adjFileId = fileItemObj.getLong("adjfile.id");
            // 根据定调薪档案id对应分组 key为定调薪档案,value为:定调薪档案的标准项
            List<Long> itemList = fileToItemMap.computeIfAbsent(adjFileId, key -> Lists.newArrayList());
            // 获取标准项id,为空则不记录
            long stdItemId = fileItemObj.getLong("standarditem.id");
            if (stdItemId != 0L) {
                itemList.add(stdItemId);
            }
        }
        return fileToItemMap;
    }

    /**
     * Results missing a version id or a scheme version id are skipped. An item is added under the
     * archive version id when it was requested and the archive does not already hold it. Existing
     * items are looked up by archive id, not version id. Example: archive 10 (version 11) holds
     * item 1 and the request is [3]; a result for item 3 gives {11:{3}}, while results for items 1
     * or 4 are dropped.
     */
    private Map<Long, Set<Long>> getAddStdItemMap(List<Long> stdItemNewIdList, Map<Long, List<Long>> fileToItemMap, Map<Long, List<AddFileReturnData>> matchResultMap) {

        // 获取需要增加的标准项
        Map<Long, Set<Long>> addStdItemMap = new HashMap<>(16);
        for (Map.Entry<Long, List<AddFileReturnData>> entry : matchResultMap.entrySet()) {
            List<AddFileReturnData> matchResults = entry.getValue();
            for (AddFileReturnData matchResult : matchResults) {
                // 判断数据完整性
                if (matchResult == null || matchResult.getAdjFileVId() == null || matchResult.getStdScmVersionId() == null) {
                    continue;
                }
                // 获取定调薪档案id
                Long adjFileId = matchResult.getAdjFileId();
                // 获取人员已存在的标准项
                List<Long> exsitItems = fileToItemMap.get(adjFileId);
                // 获取定调薪档案最新版本id
                long adjFilevId = matchResult.getAdjFileVId();
                Long standardItemId = matchResult.getStandardItemId();
                // An archive with no recorded items accepts any requested item. Storing into a set
                // removes repeats when several results carry the same item.
                if (stdItemNewIdList.contains(standardItemId) && (SWCListUtils.isEmpty(exsitItems) || !exsitItems.contains(standardItemId))) {
                    Set<Long> addItemList = addStdItemMap.computeIfAbsent(adjFilevId, key -> new HashSet<>(16));
                    addItemList.add(standardItemId);
                }
            }
        }
        return addStdItemMap;
    }

    /*
     * Backs the edit page of the "hcdm_applybill" document, whose rows live in the "applybillent"
     * entry. When the default standard items change, it works out which items each adjustment file
     * gains or loses and builds one tip line per affected person and item. It shows those lines in an
     * OK/Cancel box and keeps the pending change as JSON in the page cache under "stdItemJson". On OK
     * it deletes and inserts entry rows, then recalculates totals and wizard steps; on Cancel it puts
     * back the old items from "pagecache_stditemolddata". It also rebinds copied bills to the latest
     * scheme versions by boid, and holds back grid-written start dates so they can be applied in one
     * batch.
     */
    // 调薪申请单编辑页面


    /**
     * 获取要删除的标准项（档案id、标准项id列表的map）
     *
     * @param deleteStdItemList 要删除的标准项id集合
     * @param fileToItemMap     档案id与其标准项id列表的映射
     * @return 删除的标准项 map对象
     */
    private Map<Long, List<Long>> getDeleteStdItemMap(List<Long> deleteStdItemList, Map<Long, List<Long>> fileToItemMap) {
        // An empty or null deletion list gives an immutable empty map, so callers must not add to
        // the result.
        if (CollectionUtils.isEmpty(deleteStdItemList)) {
            return Collections.emptyMap();
        }

        // Keeps, per file id, only the existing item ids that are also in the deletion list. For
        // example, fileToItemMap {10:[1,2], 11:[3], 12:[4]} with deletions [2,3] gives {10:[2],
        // 11:[3]}. File 12 is left out because nothing in it matches.
        Map<Long, List<Long>> deleteStdItemMap = new HashMap<>(fileToItemMap.size());

        for (Map.Entry<Long, List<Long>> entry : fileToItemMap.entrySet()) {
            long adjFileId = entry.getKey();
            List<Long> existItems = entry.getValue();

            // 筛选该档案中要删除的标准项
            List<Long> stdItemIdList = new ArrayList<>(existItems.size());

            for (Long stdItemId : existItems) {
                // List.contains compares boxed Long values with equals, so ids match by value and
                // not by reference. The check is linear in the deletion list for every existing
                // item.
                if (deleteStdItemList.contains(stdItemId)) {
                    stdItemIdList.add(stdItemId);
                }
            }

            // Files with no item to delete get no key, so an absent key means "nothing to delete"
            // for that file.
            if (stdItemIdList.size() > 0) {
                deleteStdItemMap.put(adjFileId, stdItemIdList);
            }
        }

        return deleteStdItemMap;
    }

    /**
     * Merges every file version's added item ids into one list, then loads all of them in a single
     * batch through the type of the "standarditem" property, instead of one query per id. An id
     * that appears under several versions is kept in the list each time.
     */
    private Map<Object, DynamicObject> getStdItemObjMap(Map<Long, Set<Long>> addStdItemMap) {
        List<Long> addItemIdList = new ArrayList<>();

        addStdItemMap.values().forEach(item -> {
            addItemIdList.addAll(item);
        });

        BasedataProp stdItemProp = (BasedataProp) this.getModel().getProperty("standarditem");
        // The returned map is keyed by primary key, and the tip builder later looks it up with the
        // Long item ids from addStdItemMap.
        Map<Object, DynamicObject> stdItemObjMap = this.getModel().loadReferenceDataBatch((DynamicObjectType) stdItemProp.getComplexType(), addItemIdList.toArray());

        return stdItemObjMap;
    }

    /**
     * 获取新增标准项的提示文字集合
     *
     * @param addStdItemMap   档案版本id与新增标准项id集合的映射
     * @param stdItemObjMap   标准项动态对象Map
     * @param matchResultMap  AddFileReturnData结果的Map
     * @param partFileObjMap  调薪档案动态对象Map
     * @return 新增标准项的提示文字集合
     */
    private List<String> getAddStdItemTipsMessageList(Map<Long, Set<Long>> addStdItemMap,
                                                      Map<Object, DynamicObject> stdItemObjMap,
                                                      Map<Long, List<AddFileReturnData>> matchResultMap,
                                                      Map<Object, DynamicObject> partFileObjMap) {
        // 获取新增的标准项的提示信息列表
        List<String> tipsMessageList = new ArrayList<>(10);
        // The placeholders are, in order: file number, person name, employee number, and the name
        // of the added standard item.
        String msg = ResManager.loadKDString("档案编号（%1$s）：%2$s（%3$s）的“%4$s”将自动带出。",
                "ApplyBillEdit_08", "swc-hcdm-formplugin", new Object[0]);

        for (Map.Entry<Long, List<AddFileReturnData>> entry : matchResultMap.entrySet()) {
            List<AddFileReturnData> matchResults = entry.getValue();

            for (AddFileReturnData matchResult : matchResults) {
                // Match results with no file version id or no scheme version id produce no tip.
                if (matchResult == null || matchResult.getAdjFileVId() == null || matchResult.getStdScmVersionId() == null) {
                    continue;
                }

                // The two maps use different keys: addStdItemMap is keyed by file version id, and
                // partFileObjMap by file id.
                long adjFilevId = matchResult.getAdjFileVId();
                long adjFileId = matchResult.getAdjFileId();

                DynamicObject adjFile = partFileObjMap.get(adjFileId);
                // A file not present in partFileObjMap is skipped, because none of its number or
                // employee fields can be read.
                if (adjFile == null) {
                    continue;
                }

                String adjFileNumber = adjFile.getString("number");
                String personName = adjFile.getString("employee.name");
                String employeeNumber = adjFile.getString("employee.empnumber");

                // 新增的标准项信息
                Set<Long> addItemList = addStdItemMap.get(adjFilevId);
                // When a matched version has no added items, that result is skipped and the
                // remaining results are still visited.
                if (addItemList == null || addItemList.isEmpty()) {
                    continue;
                }

                for (Long addItemId : addItemList) {
                    DynamicObject stdItemDyObj = stdItemObjMap.get(addItemId);
                    String standardItemName = stdItemDyObj.getString("name");

                    // Formats with Locale.ROOT so the result does not depend on the server's
                    // default locale. Each added item of each matched file gives one line.
                    String message = String.format(Locale.ROOT, msg, adjFileNumber, personName, employeeNumber, standardItemName);

                    tipsMessageList.add(message);
                }
            }
        }

        // 去重
        return tipsMessageList.stream().distinct().collect(Collectors.toList());
    }

    /**
     * 获取删除标准项的提示文字集合
     *
     * @param deleteStdItemList 删除的标准项的id的list
     * @param adjPersonDyObjs   调薪申请单分录动态对象集合
     * @return 删除标准项的提示文字集合
     */
    private List<String> getDeleteStdItemTipsMessageList(List<Long> deleteStdItemList, DynamicObjectCollection adjPersonDyObjs) {
        // 删除的标准项集合为空，不弹窗
        if (CollectionUtils.isEmpty(deleteStdItemList)) {
            // An empty list tells the caller there is nothing to confirm on the deletion side.
            return Collections.emptyList();
        }

        List<String> tipsMessageList = new ArrayList<>(10);
        String msg = ResManager.loadKDString("档案编号（%1$s）：%2$s（%3$s）的“%4$s”将被删除。",
                "ApplyBillEdit_09", "swc-hcdm-formplugin", new Object[0]);

        // Goes over every entry row, not over the files, so a person with several rows can give
        // the same line more than once. showConfirmPage removes those duplicates later.
        for (DynamicObject adjPersonDyObj : adjPersonDyObjs) {
            String adjFileNumber = adjPersonDyObj.getString("adjfile.number");
            String personName = adjPersonDyObj.getString("employee.name");
            String employeeNumber = adjPersonDyObj.getString("employee.empnumber");
            String standardItemName = adjPersonDyObj.getString("standarditem.name");

            // The row's item id is boxed before the contains check; for example, a row with item 7
            // and a deletion list [7, 9] gets a line.
            if (deleteStdItemList.contains(adjPersonDyObj.getLong("standarditem.id"))) {
                String message = String.format(Locale.ROOT, msg, adjFileNumber, personName, employeeNumber, standardItemName);

                tipsMessageList.add(message);
            }
        }

        return tipsMessageList;
    }

    /**
     * 展示确认框
     *
     * @param stdItemJson 新增和删除的标准项id的json
     * @param tipsMessageList 提示文字集合
     * @param confirmCallBackListener 确认框回调监听器
     */
    private void showConfirmPage(String stdItemJson, List<String> tipsMessageList, ConfirmCallBackListener confirmCallBackListener) {
        // 去重
        tipsMessageList = tipsMessageList.stream().distinct().collect(Collectors.toList());

        // 如果tip信息多余1000行，则取前1000行展示
        if (tipsMessageList.size() > 1000) {
            // Duplicates are removed first and the cut is applied after, so up to 1000 distinct
            // lines are kept; with 1500 distinct tips, only the first 1000 in list order are
            // shown.
            tipsMessageList = tipsMessageList.stream().limit(1000).collect(Collectors.toList());
        }

        // 设置摘要信息
        String title = ResManager.loadKDString("修改默认定调薪项目，以下关联的数据将发生变化。", "ApplyBillEdit_010", "swc-hcdm-formplugin", new Object[0]);

        // 缓存新增、删除标准项json，供确认后处理
        getView().getPageCache().put("stdItemJson", stdItemJson);

        // The JSON is cached before the dialog opens, so the confirm callback can read it back
        // through doAddAndDeleteStdItemAfterConfirm. The tips are joined with the platform line
        // separator into one message body.
        getView().showConfirm(title, StringUtils.join(tipsMessageList.toArray(), System.lineSeparator()), MessageBoxOptions.OKCancel, null, confirmCallBackListener);
    }

    /**
     * 点击确定后处理 删除和新增标准项
     */
    private void doAddAndDeleteStdItemAfterConfirm() {
        // 1、获取新增删除的标准项信息
        String stdItemJson = getView().getPageCache().get("stdItemJson");
        // With no cached JSON the entry rows are left as they are, but the totals and wizard steps
        // below are still recomputed.
        if (StringUtils.isNotEmpty(stdItemJson)) {
            // The expected shape is {"addStdItem": {fileVersionId: [itemIds]}, "deleteStdItem":
            // {fileId: [itemIds]}}. OrderedField makes fastjson keep the key order of the text, so
            // rows are later inserted in the order they were cached.
            Map<String, Map<Long, List<Long>>> addAndDeleteStdItemMap = JSON.parseObject(stdItemJson, new TypeReference<Map<String, Map<Long, List<Long>>>>() {
            }, Feature.OrderedField);
            Map<Long, List<Long>> addStdItemMap = addAndDeleteStdItemMap.get("addStdItem");
            Map<Long, List<Long>> deleteStdItemMap = addAndDeleteStdItemMap.get("deleteStdItem");

            // Either inner map may be null when its key is missing from the JSON; the callee
            // checks both for emptiness.
            doInsertAndDeleteEntryIfAddAndDeleteStdItem(addStdItemMap, deleteStdItemMap);
        }

        // 2、计算调薪申请单字段
        // 控制计算参与人数和参与金额
        ApplyBillFormUtils.calPersonAndAmount(getView());

        // 3、根据调薪方案控制向导步骤
        controlWizardByScm();
    }

    /**
     * 删除和新增标准项对应的分录
     *
     * @param addStdItemMap    新增的标准项
     * @param deleteStdItemMap 删除的标准项
     */
    private void doInsertAndDeleteEntryIfAddAndDeleteStdItem(Map<Long, List<Long>> addStdItemMap, Map<Long, List<Long>> deleteStdItemMap) {
        // 1、删除需要删除的分录
        if (!CollectionUtils.isEmpty(deleteStdItemMap)) {
            // Row indexes are gathered first and deleted in one call, so removing rows cannot
            // shift the indexes that are still being checked.
            List<Integer> delIndexs = new ArrayList<>(10);

            DynamicObjectCollection entrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("applybillent");

            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = (DynamicObject) entrys.get(i);

                // Rows are matched on the file id and the item id together. For example,
                // deleteStdItemMap {10:[2]} removes only the row with file 10 and item 2, not item
                // 2 under other files.
                long fileId = entry.getLong("adjfile.id");
                long stdItem = entry.getLong("standarditem.id");

                // A file with no deletion entry falls back to an empty list, so its rows are kept.
                List<Long> delstdItems = deleteStdItemMap.getOrDefault(fileId, Collections.emptyList());
                if (delstdItems.contains(stdItem)) {
                    delIndexs.add(i);
                }
            }

            // Indexes are already collected in ascending order; sorting keeps deleteEntryRows
            // given an ascending array even if the collection changes.
            int[] delIndexsArr = delIndexs.stream().mapToInt(index -> index).sorted().toArray();

            this.getModel().deleteEntryRows("applybillent", delIndexsArr);
            // Refreshes the grid so the deleted rows disappear from the client before any rows are
            // inserted.
            this.getView().updateView("applybillent");
        }

        // 2、新增标准项对应的的分录
        if (!CollectionUtils.isEmpty(addStdItemMap)) {

            // 需跳过的档案版本id和冲突提示信息
            Set<Long> skipVids = Collections.emptySet();
            List<String> checkTips = new ArrayList<>(10);

            // 如果头的归属类型不为空
            String headerAttrType = this.getModel().getDataEntity(true).getString("salaryadjrsn.attributiontype");
            // The conflict check only runs when the header's adjustment reason has an attribution
            // type; otherwise every requested version is inserted.
            if (SWCStringUtils.isNotEmpty(headerAttrType)) {
                DynamicObjectCollection existEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("applybillent");
                // 收集已经存在分录的boid (一个boid可能有多个entryid,所以没有取entryid)
                Set<Long> conflictBoIds = new HashSet<>(16);
                if (!CollectionUtils.isEmpty(existEntry)) {
                    // 遍历分录，取出档案boid和归属类型
                    for (DynamicObject row : existEntry) {
                        // Rows with no file boid (0) or no row attribution type are ignored. For
                        // example, a header type "A" and a row with boid 5 and type "B" marks boid
                        // 5 as a conflict.
                        long fileBoid = row.getLong("adjfilev.boid");
                        String entryAttrType = row.getString("entsalaryadjrsn.attributiontype");
                        // 头归属类型和分录不同时加入冲突列表
                        if (fileBoid != 0L && SWCStringUtils.isNotEmpty(entryAttrType)) {
                            if (!entryAttrType.equals(headerAttrType)) {
                                conflictBoIds.add(fileBoid);
                            }
                        }
                    }
                }
                // 判断原单据中是否有冲突的分录(与头归属类型不同的版本)
                if (!CollectionUtils.isEmpty(conflictBoIds)) {
                    // 查询待添加的档案版本，boid与冲突分录相同的跳过并提示
                    Set<Long> vids = addStdItemMap.keySet();
                    // Requested versions are looked up by id to get their boid. A version whose
                    // boid is already in a conflicting row is held back with a tip; for example,
                    // version 100 with boid 5 is skipped in the case above.
                    DynamicObject[] adjFileVersions = new SWCDataServiceHelper("hcdm_adjfileinfo").queryOriginalArray("id,boid,number", new QFilter[]{new QFilter("id", "in", vids)});
                    skipVids = new HashSet<>(16);
                    for (DynamicObject fileVersion : adjFileVersions) {
                        long boid = fileVersion.getLong("boid");
                        // 禁止添加
                        if (conflictBoIds.contains(boid)) {
                            skipVids.add(fileVersion.getLong("id"));
                            String adjFileNumber = fileVersion.getString("number");
                            // The file number is passed as the argument that fills the {0}
                            // placeholder of the localized message.
                            checkTips.add(ResManager.loadKDString("档案编号（{0}）：同一档案仅可归属于定薪或调薪类型中的一种。", "ApplyBillEdit_22", "swc-hcdm-formplugin", adjFileNumber));
                        }
                    }
                }
            }
            //  组织插入数据
            List<Map<String, Object>> insertParam = new ArrayList<>(10);

            // 供lambda使用的跳过集合
            Set<Long> finalSkipVids = skipVids;
            addStdItemMap.forEach((vid, itemList) -> {
                // 该档案版本id存在于需要跳过的列表中，则跳过
                if (CollectionUtils.isEmpty(finalSkipVids) || !finalSkipVids.contains(vid)) {
                    // 如果标准项是空，则只添加分录
                    if (CollectionUtils.isEmpty(itemList)) {
                        // A version with no items gets a single row request holding only the file
                        // version and the empty item collection.
                        Map<String, Object> tempMap = new HashMap<>(16);
                        tempMap.put("adjfile", vid);
                        tempMap.put("standarditem", itemList);

                        insertParam.add(tempMap);
                        return;
                    }
                    // 如果标准项不是空，为每个标准项生成一行
                    for (Long itemId : itemList) {
                        // Each item gets its own row request; for example, version 100 with items
                        // [7, 8] gives two requests, {adjfile:100, standarditem:7} and
                        // {adjfile:100, standarditem:8}.
                        Map<String, Object> tempMap = new HashMap<>(16);
                        tempMap.put("adjfile", vid);
                        tempMap.put("standarditem", itemId);

                        insertParam.add(tempMap);
                    }
                }
            });

            // 插入数据
            AddResult addResult = insertEntryData(insertParam, checkTips);

            // 同步执行时显示错误提示
            if (!addResult.isAsync()) {
                // 错误提示
                List<String> allTips = new ArrayList<>(10);
                // Only a synchronous insert shows tips here. The insert errors come first and the
                // attribution conflict tips after them; when the insert runs asynchronously,
                // neither is shown by this method.
                allTips.addAll(addResult.getErrorMsgList());
                allTips.addAll(checkTips);

                if (!CollectionUtils.isEmpty(allTips)) {
                    String operateName = ResManager.loadKDString("添加人员", "ApplyBillEdit_12",
                            "swc-hcdm-formplugin", new Object[0]);
                    String title = ResManager.loadKDString("数据校验失败", "ApplyBillEdit_3",
                            "swc-hcdm-formplugin", new Object[0]);
                    // The tips are shown with "Add person" as the operation name under a "Data
                    // check failed" title.
                    PersonAdjHelper.showTips(allTips, operateName, title, this.getView());
                }
            }
        }
    }

    /**
     * 点击取消后处理 恢复原标准项
     */
    private void doChangeStdItemAfterCancel() {
        // Restores the items that were cached before the edit, so cancelling undoes the change the
        // user made on the page.
        String oldStdItemJson = this.getView().getPageCache().get("pagecache_stditemolddata");
        if (StringUtils.isNotEmpty(oldStdItemJson)) {
            // 将原标准项id的json转换为list
            List<Object> stdItemOldIdList = JSON.parseObject(oldStdItemJson, new TypeReference<List<Object>>() {
            }, Feature.OrderedField);
            // 设置修改标准项标识为已确认
            this.getPageCache().put("stditemconfirmflag", Boolean.TRUE.toString());
            // 将原标准项id集合设置到页面上
            this.getModel().setValue("stditem", stdItemOldIdList.toArray());
        } else {
            // With no cached old value, the items field is cleared.
            this.getModel().setValue("stditem", null);
        }
    }

    /**
     * Loads one confirm template by id, reading only its message template number, button selection
     * and content.
     */
    private DynamicObject queryAdjConfirmTemplate(Long adjConfirmTemplateId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hcdm_adjconfirmtpl");
        // 查询引用的确认模板的相关信息
        return serviceHelper.loadOne("id, msgtemplate.number, buttonselect, content",
                new QFilter[]{new QFilter("id", "=", adjConfirmTemplateId)});
    }

    /**
     * 获取页面公共参数
     * @param ctx 自动执行上下文
     * @return 公共参数
     *
     * userFilledFields 用户填写的字段
     * baseEntityId 调薪申请单实体编码
     * excTableId 申请单上的汇率表id
     * rateDate 汇率日期
     * opName 操作名称
     * excTableName 汇率表名称
     * isIgnorePermValidate 是否忽略权限校验
     * attributionType 归属类型
     * triggerField 触发字段
     * changeSourceField 变更来源字段
     * _modifyAmountByCurrencyPrecisionBeforeCalc 是否在计算前根据币别精度修改金额
     */
    private Map<String, Object> getCommonParam(AdjAutoExecuteContext ctx) {

        // A null set of user-filled fields is replaced with an empty set, so readers of the map
        // never see null for that key.
        Set<String> userFilledFields = ctx.getUserFilledFields();

        Map<String, Object> commonParam = new HashMap<>(16);
        DynamicObject dataEntity = this.getModel().getDataEntity();

        // The attribution type is read once from the current bill and sent with every call that
        // uses these parameters.
        String attributionType = ApplyBillFormUtils.getAttributionType(dataEntity);
        long excTableId = dataEntity.getLong("exctable.id");
        Date rateDate = dataEntity.getDate("exchangeratedate");
        String exchangeRateName = dataEntity.getString("exctable.name");
        commonParam.put("baseEntityId", "hcdm_applybill");
        commonParam.put("userFilledFields", userFilledFields == null ? new HashSet<>(16) : userFilledFields);
        commonParam.put("excTableId", excTableId);
        commonParam.put("rateDate", rateDate);
        commonParam.put("opName", ctx.getOperateName());
        commonParam.put("excTableName", exchangeRateName);
        // Permission checks are skipped when the form is opened as an audit view, and kept
        // otherwise.
        commonParam.put("isIgnorePermValidate", ApplyBillFormUtils.isAuditView(this.getView().getFormShowParameter()));
        commonParam.put("attributionType", attributionType);
        commonParam.put("triggerField", ctx.getTriggerField());
        commonParam.put("changeSourceField", ctx.getChangeSourceField());
        commonParam.put("_modifyAmountByCurrencyPrecisionBeforeCalc", ctx.isModifyAmountByCurrencyPrecisionBeforeCalc());
        return commonParam;
    }

    /**
     * Gives every entry row the same scheme object as the header, then refreshes the grid so the
     * rows show it.
     */
    private void setEntSalaryAdjScm() {
        DynamicObject salaryAdjScm = this.getModel().getDataEntity().getDynamicObject("salaryadjscm");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("applybillent");
        for (DynamicObject dynamicObject : entryEntity) {
            dynamicObject.set("entsalaryadjscm", salaryAdjScm);
        }
        this.getView().updateView("applybillent");
    }

    @Override
    public void afterCopyData(EventObject args) {
        // 重置调薪方案
        resetSalaryAdjScm();
    }

    /**
     * Runs after copy so that the header and rows point at the latest scheme version for each
     * boid, not at the versions held by the source bill.
     */
    private void resetSalaryAdjScm() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // 查出调薪方案boId
        Set<Long> salaryAdjScmIds = new HashSet<>(16);
        DynamicObject salaryAdjScm = dataEntity.getDynamicObject("salaryadjscm");
        if (salaryAdjScm != null) {
            salaryAdjScmIds.add(salaryAdjScm.getLong("boid"));
        }
        DynamicObjectCollection applybillent = dataEntity.getDynamicObjectCollection("applybillent");
        for (DynamicObject dynamicObject : applybillent) {
            salaryAdjScmIds.add(dynamicObject.getLong("entsalaryadjscm.boid"));
        }

        // 调薪方案根据boid获取最新版本
        Map<Long, DynamicObject> boidApprScmMap = AdjApprscmHelper.queryAdjApprScmByIds(salaryAdjScmIds);

        // 头中的方案重新赋值
        if (salaryAdjScm != null) {
            // A boid with no latest version in the result sets the header scheme to null, because
            // Map.get returns null for it.
            DynamicObject current = boidApprScmMap.get(salaryAdjScm.getLong("boid"));
            dataEntity.set("salaryadjscm", current);
        }

        // 分录中的方案重新赋值
        for (DynamicObject dynamicObject : applybillent) {
            // Each row is rebound in the same way, using its own scheme boid.
            Long entSalaryAdjScmBoId = dynamicObject.getLong("entsalaryadjscm.boid");
            dynamicObject.set("entsalaryadjscm", boidApprScmMap.get(entSalaryAdjScmBoId));
        }
    }

    /**
     * Builds an operate option with three permission-skip variables, each set to the string
     * "true".
     */
    private OperateOption getSkipPermOperateOption() {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", Boolean.TRUE.toString());
        option.setVariableValue("skipCheckDataPermission", Boolean.TRUE.toString());
        option.setVariableValue("skipCheckSpecialDataPermission", Boolean.TRUE.toString());
        return option;
    }

    //------------------------------------------ EntryGridSetRowDataListener ------------------------------------------
    @Override
    public void entryGridSetRowData(EntryGridSetRowDataEvent event) {
        // Takes "startdate" out of the values before the grid applies them, so the dates are not
        // written in this pass and are saved in tempValues for the after-set step.
        EntryGridSetRowDataListener.super.entryGridSetRowData(event);
        // values
        Map<String, List<Tuple<Integer, Object>>> values = event.getValues();
        if (!CollectionUtils.isEmpty(values)) {
            // 将 startdate 拆分出来 放到 tempValues
            List<Tuple<Integer, Object>> remove = values.remove("startdate");
            if (!CollectionUtils.isEmpty(remove)) {
                // The map is created only when start dates are actually present.
                if (tempValues == null) {
                    tempValues = new HashMap<>(remove.size());
                }
                tempValues.put("startdate", remove);
            }
        }
    }

    @Override
    public void entryGridAfterSetRowData(EntryGridSetRowDataEvent e) {
        // 没有暂存的值则不处理
        if (CollectionUtils.isEmpty(tempValues)) {
            // With no saved dates there is nothing to apply or query.
            return;
        }
        EntryGridSetRowDataListener.super.entryGridAfterSetRowData(e);
        IDataModel model = this.getModel();
        List<Integer> rows = new ArrayList<>();
        tempValues.forEach((key, valueList) -> {
            if ("startdate".equals(key)) {
                // Writes the saved dates between beginInit and endInit and records their row
                // indexes. For example, tuples (2, d1) and (5, d2) set those two rows and collect
                // rows [2, 5].
                model.beginInit();
                for (Tuple<Integer, Object> indexValueTuple : valueList) {
                    rows.add(indexValueTuple.item1);
                    model.setValue(key, indexValueTuple.item2, indexValueTuple.item1);
                }
                model.endInit();
            }
        });

        // All rows whose start date was written go into one batch call of
        // queryLastFileByStartDate, instead of one call per row.
        if (!CollectionUtils.isEmpty(rows)) {
            // 批量根据开始日期获取最新调薪档案
            queryLastFileByStartDate(null, rows);
        }
        // The grid is refreshed once at the end, after the dates and files have been updated.
        this.getView().updateView("applybillent");
    }

    /**
     * Decides whether confirmation is enabled for the bill as a whole.
     */
    private boolean isEnableConfirm() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        boolean headEnableConfirm = dataEntity.getBoolean("salaryadjscm.enableconfirm");
        DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection("applybillent");
        // When there are no rows, only the header scheme's enableconfirm flag decides the result.
        if (CollectionUtils.isEmpty(entryColl)) {
            // 如果分录为空，直接返回头部信息
            return headEnableConfirm;
        }
        // 分录中存在启用确认的调薪方案时返回true
        boolean hasEntryWithConfirm = false;
        // When rows exist, the header flag is not used. For example, a header with the flag set
        // and rows whose schemes all have it cleared gives false, while any single row whose
        // scheme has the flag set gives true.
        for (DynamicObject dynamicObject : entryColl) {
            DynamicObject entrySalaryAdjScm = dynamicObject.getDynamicObject("entsalaryadjscm");
            if (entrySalaryAdjScm != null && entrySalaryAdjScm.getBoolean("enableconfirm")) {
                hasEntryWithConfirm = true;
                break;
            }
        }
        return hasEntryWithConfirm;
    }
}
