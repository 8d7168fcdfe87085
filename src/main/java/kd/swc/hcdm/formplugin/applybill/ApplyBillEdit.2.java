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
package kd.swc.hcdm.formplugin.applybill;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.embedform.BeforeShowEmbedFormEvent;
import kd.bos.form.control.embedform.EmbedForm;
import kd.bos.form.control.embedform.EmbedFormListener;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.sdk.swc.hcdm.common.enums.AdjAttributionTypeEnum;
import kd.sdk.swc.hcdm.common.enums.StdScmItemApplicationScopeEnum;
import kd.swc.hcdm.business.domain.country.CountryHelper;
import kd.swc.hcdm.business.domain.decadj.common.PersonAdjHelper;
import kd.swc.hcdm.business.domain.decadjrecord.DecAdjRecordHelper;
import kd.swc.hcdm.common.applybill.entity.AdjAutoExecuteContext;
import kd.swc.hcdm.common.applybill.enums.AdjStep;
import kd.swc.hcdm.common.applybill.enums.PersonAdjBizMsg;
import kd.swc.hcdm.common.applybill.helper.DecAdjFieldManager;
import kd.swc.hsbp.business.exchangerate.ExchangeRateManager;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCBaseFormPlugin;

import org.apache.commons.collections4.MapUtils;

/**
 * <p>
 * 调薪申请单编辑页面
 */
public final class ApplyBillEdit extends SWCBaseFormPlugin implements TabSelectListener, BeforeF7SelectListener, EmbedFormListener, EntryGridSetRowDataListener {

    /**
     * 生效日期变更后重新匹配时查询的字段
     */
    private static final Set<String> MATCH_FIELDS =
        ImmutableSet.of("seq",
                "adjfile",
                "standarditem",
                "startdate",
                "enddate",
                "currency",
                "salarygrade", "salaryrank", "amount", "preamount", "precurrency", "frequency", "employee", "assignment",
                "entsalaryadjrsn", "entsalaryadjrsn.attributiontype");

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
        for (List<Integer> rowList : Lists.partition(rows, 1000)) {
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
                event.getCustomQFilters().add(baseDataFilter);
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

}
