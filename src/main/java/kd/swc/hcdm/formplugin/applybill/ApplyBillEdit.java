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
}
