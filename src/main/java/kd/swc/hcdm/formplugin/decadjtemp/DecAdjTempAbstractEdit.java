/*
 * Drives an edit page that maintains an adjustment entry ("adjentry") and an offer entry
 * ("offerentry") of standard salary items, plus a label that totals adjustment amounts by currency
 * and frequency. The user picks items in a multi-select list dialog; closedCallBack then either
 * adds plain rows with header defaults or, when the header has both a standard salary scheme and a
 * salary structure, builds per-item match parameters from parent-page and database person
 * attributes, runs PersonAdjHelper matching and calculation, fills gaps with defaults and writes
 * all rows in one batch. The page also reacts to client callbacks from a parent page, forwarding
 * field changes to a subclass hook. Subclasses supply the accepted parent entity ids,
 * parent-to-child field renames, database person attributes and the application scope.
 * setTotalAmount is re-run after every change that can alter amounts, currencies, frequencies or
 * rows.
 */
package kd.swc.hcdm.formplugin.decadjtemp;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sdk.hr.hbp.business.helper.timeline.TimelineServiceHelper;
import kd.swc.hcdm.business.application.helper.CommonHcdmBizHelper;
import kd.swc.hcdm.business.domain.canddecapprbill.CandidateSetSalApplyHelper;
import kd.swc.hcdm.business.domain.decadj.common.PersonAdjHelper;
import kd.swc.hcdm.common.constants.DecAdjTempConstants;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

import org.apache.commons.collections4.MapUtils;

/**
 * Subclasses must implement getParentEntityId, parentPage2SubPageFieldMap, fetchDbPersonAttrs and
 * getAppScope. The class registers as a BeforeF7SelectListener, so its beforeF7Select filters the
 * grade, rank and structure lookups.
 */
public abstract class DecAdjTempAbstractEdit extends SWCDataBaseEdit implements BeforeF7SelectListener, DecAdjTempConstants {
    private static final Log logger = LogFactory.getLog(DecAdjTempAbstractEdit.class);

    /**
     * Passed to CloseCallBack in showStandardItemF7 and compared again in closedCallBack, so the
     * two callback ids must stay distinct to route the returned selection to the right entry.
     */
    protected static final String CALLBACK_ADD_STANDARD_ITEM = "CALLBACK_ADD_STANDARD_ITEM";
    protected static final String CALLBACK_ADD_OFFER_ITEM = "CALLBACK_ADD_OFFER_ITEM";

    /**
     * Event names and parameter keys read in clientCallBack; the parent page must send the same
     * strings, or its notifications are silently ignored.
     */
    protected static final String EVENT_PARENT_CHANGED = "parentpagechanged";
    protected static final String EVENT_PARENT_UPDATE_VIEW = "parentpageupdateview";
    protected static final String EVENT_PARENT_ENTITY_ID = "entityId";
    protected static final String EVENT_PARENT_FIELD_KEY = "fieldKey";
    protected static final String EVENT_PARENT_NEW_VALUE = "newValue";

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        FormShowParameter parameter = args.getFormShowParameter();
        String parentFormId = parameter.getParentFormId();
        OperationStatus status = parameter.getStatus();

        // 移除与父页面状态关联的插件
        parameter.getFormConfig().getPlugins().removeIf(plugin -> "kd.bos.form.control.embedform.ViewStatusPlugin".equals(plugin.getClassName()));
        if (!ObjectUtils.isEmpty(parentFormId)) {
            parameter.setStatus(status);
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent evt) {
        super.clientCallBack(evt);
        String name = evt.getName();
        if (EVENT_PARENT_CHANGED.equals(name)) {
            Map param = evt.getParam();
            if (param == null || !getParentEntityId().contains(((String) param.get(EVENT_PARENT_ENTITY_ID)))) {
                return;
            }
            String fieldKey = (String) param.get(EVENT_PARENT_FIELD_KEY);
            Object newValue = param.get(EVENT_PARENT_NEW_VALUE);
            logger.info("收到父页面通知: fieldKey={}, newValue={}", fieldKey, newValue);
            onParentFieldChange(fieldKey, newValue, param);
        } else if (EVENT_PARENT_UPDATE_VIEW.equals(name)) {
            if (this.getModel().isDataLoaded()) {
                this.getView().updateView();
            }
        }
    }

    /**
     * Hook with an empty default. Subclasses override it to react to a parent field change;
     * allParams is the full callback map, so keys beyond fieldKey and newValue stay available.
     */
    protected void onParentFieldChange(String fieldKey, Object newValue, Map allParams) {}

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        super.propertyChanged(evt);
        String name = evt.getProperty().getName();
        switch (name) {
            case "salarygrade":
                DecAdjTempFormUtils.salaryGradePropertyChanged(this.getView(), this.getModel(), evt);
                this.setTotalAmount();
                break;
            case "salaryrank":
                DecAdjTempFormUtils.salaryRankPropertyChanged(this.getView(), this.getModel(), evt);
                this.setTotalAmount();
                break;
            case "amount":
                DecAdjTempFormUtils.amountPropertyChanged(this.getView(), this.getModel(), evt);
                this.setTotalAmount();
                break;
            case "frequency":
            case "currency":
                this.setTotalAmount();
                break;
            default:
                break;
        }
    }

    /**
     * F7过滤
     * @param event {@link BeforeF7SelectEvent}
     */
    @Override
    public void beforeF7Select(final BeforeF7SelectEvent event) {
        IDataEntityProperty property = event.getProperty();
        String name = property.getName();
        switch (name) {
            case "salarygrade":
                DecAdjTempFormUtils.addGradeOrRankF7Filter(this.getView(), this.getModel(), event, true);
                break;
            case "salaryrank":
                DecAdjTempFormUtils.addGradeOrRankF7Filter(this.getView(), this.getModel(), event, false);
                break;
            case "salarystructure":
                // 薪酬结构的通用基础资料过滤
                QFilter commonBaseDataFilter = CommonHcdmBizHelper.getCommonBaseDataFilterByPayRollCdm("hcdm_salaystructure", getCurrentEntityNumber(), getCheckRightAppId("0VO5EV13=I9W"));
                // 覆盖列表的过滤条件
                ListShowParameter showParameter =  (ListShowParameter)event.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(commonBaseDataFilter);
                break;
            default:
                break;
        }
    }

    /**
     * 数据绑定前：设置合计金额，并按是否使用调薪档案控制字段可见性
     * @param evt 数据绑定前事件源
     */
    @Override
    public void beforeBindData(EventObject evt)
    {
        super.beforeBindData(evt);
        getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow", "false");
        this.setTotalAmount();
        if (!isUseAdjFile()) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"pregraderankshow", "graderankshow", "overstandardtype"});
        }

        this.getView().setStatus(this.getView().getFormShowParameter().getStatus());
    }

    /**
     * 操作之前事件
     * @param args 操作参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "donothing_additem":
                Object salaryStructure = getModel().getDataEntity().get("salarystructure");
                if (ObjectUtils.isEmpty(salaryStructure) && isUseAdjFile()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写“薪酬结构”。", "DecAdjTempOfferEdit_0", "swc-hcdm-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                showStandardItemF7("adjentry", "standarditem", "1", CALLBACK_ADD_STANDARD_ITEM);
                break;
            case "donothing_addofferitem":
                showStandardItemF7("offerentry", "offerstandarditem", "3", CALLBACK_ADD_OFFER_ITEM);
                break;
            default: break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        if (CALLBACK_ADD_STANDARD_ITEM.equals(actionId)) {
            if (returnData instanceof ListSelectedRowCollection) {
                List<Long> itemIds = getItemIdsFormSelectedRow((ListSelectedRowCollection) returnData);

                // 单据表头 标准薪酬方案 薪酬结构
                long stdScmId =  getModel().getDataEntity().getLong("stdscm.id");
                long structId = getModel().getDataEntity().getLong("salarystructure.id");
                
                // getLong yields 0 for an empty reference, so the matching path needs both a
                // scheme and a structure on the header. It uses the scheme's sourcevid as the
                // version id; otherwise rows get only header defaults and no calculated amount.
                if (stdScmId != 0 && structId != 0) {
                    // 获取版本
                    long stdScmVId = getModel().getDataEntity().getLong("stdscm.sourcevid");
                    addRowToAdjEntryWithEnhancement(itemIds, stdScmVId, structId);
                } else {
                    addRowToAdjEntry(itemIds);
                }
            }
        } else if (CALLBACK_ADD_OFFER_ITEM.equals(actionId)) {
            if (returnData instanceof ListSelectedRowCollection) {
                addRowToOfferEntry((ListSelectedRowCollection) returnData);
            }
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs args) {
        this.setTotalAmount();
    }

    /**
     * 添加调薪项目明细分录
     * @param itemIds 项目id
     */
    protected void addRowToAdjEntryWithEnhancement(List<Long> itemIds, Long stdScmVId, Long structId) {
        if (CollectionUtils.isEmpty(itemIds)) {
            // 无项目时仅刷新分录
            this.getView().updateView("adjentry");
            setTotalAmount();
            return;
        }
        // 1.构建匹配参数, 包含人员属性/薪酬结构/薪酬项目/标准薪酬表版本等
        Map<String, Map<String, Object>> matchParam = this.buildMatchParamByItemIds(itemIds, stdScmVId, structId);
        // 2.构建匹配和计算公共参数
        Map<String, Object> commonParam = this.buildCommonParam();
        // 3.调用匹配并计算
        Map<String, Map<String, Object>> calcResult = this.executePersonAdjChain(matchParam, commonParam);

        //合并默认的四个必填项
        mergeDefaultFieldsToCalcResult(itemIds, calcResult);

        // 4.批量添加到分录
        this.batchAddRow(calcResult);
        // 5.合计金额
        this.setTotalAmount();

        // 6.提示信息
        DecAdjTempFormUtils.showTips(this.getView(), this.getModel(), calcResult, commonParam);
    }

    /**
     * 将手动选择项目的默认字段合并到计算结果中
     * @param itemIds 标准薪酬项目 id 列表
     * @param calcResult 计算结果
     */
    protected void mergeDefaultFieldsToCalcResult(List<Long> itemIds, Map<String, Map<String, Object>> calcResult) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        long defCurrencyId = dataEntity.getLong("defcurrency.id");
        long salaryAdjRsnId = dataEntity.getLong("salaryadjrsn.id");
        for (int rowIndex = 0; rowIndex < itemIds.size(); rowIndex++) {
            Long itemId = itemIds.get(rowIndex);
            String matchKey = DecAdjTempFormUtils.genMatchKey(itemId, rowIndex);
            Map<String, Object> rowData = calcResult.computeIfAbsent(matchKey, k -> new HashMap<>(16));
            rowData.putIfAbsent("standarditem", itemId);
            rowData.putIfAbsent("currency", defCurrencyId);
            rowData.putIfAbsent("frequency", DecAdjTempConstants.FREQUENCY_MONTHLY);
            if (salaryAdjRsnId != 0) {
                rowData.putIfAbsent("entsalaryadjrsn", salaryAdjRsnId);
            }
        }
    }

    /**
     * 构建匹配参数
     * 功能：构建单据头有薪酬结构时，组装匹配参数，结果集按添加顺序排序
     * @param itemIds 标准薪酬项目 id 列表
     * @param stdScmVId 标准薪酬方案版本 id
     * @param structId 薪酬结构 id
     * @return 匹配参数
     */
    protected Map<String, Map<String, Object>> buildMatchParamByItemIds(List<Long> itemIds, Long stdScmVId, Long structId) {
        if (CollectionUtils.isEmpty(itemIds)) {
            return Collections.emptyMap();
        }

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        Map<String, Object> personProps = new HashMap<>(80);
        this.getParentPersonAttrs(personProps);
        this.fetchDbPersonAttrs(personProps);
        Date startDate = this.getDefaultStartDate();
        Date endDate = this.getDefaultEndDate();
        // 单据头币别/变动原因
        Long currencyId = dataEntity.getLong("defcurrency.id");
        String attrType = dataEntity.getString("salaryadjrsn.attributiontype");
        // 标准薪酬项目名称
        Map<Long, String> itemNameMap = getItemNameMap(itemIds);

        Long salaryAdjRsnId = dataEntity.getLong("salaryadjrsn.id");

        // 结果集按添加顺序排序
        Map<String, Map<String, Object>> matchParam = new LinkedHashMap<>(itemIds.size());

        for (int index = 0; index < itemIds.size(); index++) {
            Long itemId = itemIds.get(index);
            Map<String, Object> temMap = new HashMap<>(32);
            String key = DecAdjTempFormUtils.genMatchKey(itemId, index);
            temMap.put("standarditem", itemId);
            temMap.put("standarditem.name", itemNameMap.get(itemId));
            temMap.put("startdate", startDate);
            temMap.put("enddate", endDate);
            temMap.put("currency", currencyId);
            temMap.put("frequency", DecAdjTempConstants.FREQUENCY_MONTHLY);
            temMap.put("stdscmv", stdScmVId);
            temMap.put("salarystructure", structId);
            temMap.put("entsalaryadjrsn.attributiontype", attrType);
            temMap.put("entsalaryadjrsn", salaryAdjRsnId);
            temMap.put("_attributionType", attrType);
            temMap.putAll(personProps);
            matchParam.put(key, temMap);
        }
        return matchParam;
    }

    /**
     * 获取标准薪酬项目名称
     * @param itemIds 标准薪酬项目 id 列表
     * @return 标准薪酬项目名称 key 标准薪酬项目 id value 标准薪酬项目名称
     */
    private static Map<Long, String> getItemNameMap(List<Long> itemIds) {
        Map<Long, String> itemNameMap = new HashMap<>(16);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_standarditem");
        DynamicObject[] itemDys = helper.queryOriginalArray("id,name", new QFilter("id", "in", itemIds).toArray());
        for (DynamicObject itemDy : itemDys) {
            itemNameMap.put(itemDy.getLong("id"), itemDy.getString("name"));
        }
        return itemNameMap;
    }

    /**
     * With no structure, the scheme is cleared inside beginInit/endInit and all adjustment rows
     * are deleted. With a structure, an organization change with at most one candidate scheme
     * returns early, leaving scheme and rows as they are. Otherwise existing rows are cleared and
     * the first candidate, the most recently modified, is chosen, unless several exist and the
     * header has an organization; then the scheme whose creating organization equals it wins.
     * Example: three schemes, org 42, the second created by 42, so the second is used. Its items
     * for this structure and app scope are then added through the matching path.
     */
    protected void initStdScmAndItemEntry(boolean isOrgChange) {
        long structId = this.getModel().getDataEntity().getLong("salarystructure.id");
        if (structId == 0) {
            this.getModel().beginInit();
            this.getModel().setValue("stdscm", null);
            this.getModel().endInit();
            this.getView().updateView("stdscm");
            this.getView().getModel().deleteEntryData("adjentry");
            setTotalAmount();
            return;
        }

        List<DynamicObject> stdScmDys = queryStdScmByStructureId(structId);
        if (isOrgChange && stdScmDys.size() <= 1) {
            return;
        }

        this.getModel().getDataEntity(true).getDynamicObjectCollection("adjentry").clear();
        if (CollectionUtils.isEmpty(stdScmDys)) {
            this.getModel().beginInit();
            this.getModel().setValue("stdscm", null);
            this.getModel().endInit();
            this.getView().updateView("stdscm");
            this.getView().updateView("adjentry");
            setTotalAmount();
            return;
        }

        DynamicObject stdScmDy = stdScmDys.get(0);
        long orgId = this.getModel().getDataEntity().getLong("org.id");
        if (stdScmDys.size() > 1 && orgId != 0) {
            // 根据创建组织带出标准薪酬方案
            Map<Long, DynamicObject> stdScmMap = stdScmDys.stream().collect(Collectors.toMap(scmDy -> scmDy.getLong("createorg.id"), scmDy -> scmDy, (existing, replacement) -> existing));
            if (Objects.nonNull(stdScmMap.get(orgId))) {
                stdScmDy = stdScmMap.get(orgId);
            }
        }

        Long stdScmId = stdScmDy.getLong("id");
        this.getModel().beginInit();
        this.getModel().setValue("stdscm", stdScmId);
        this.getModel().endInit();
        this.getView().updateView("stdscm");

        List<Long> stdScmItemIds = getStdScmItemIds(stdScmDy, structId, this.getAppScope());
        long stdScmVId = stdScmDy.getLong("sourcevid");
        addRowToAdjEntryWithEnhancement(stdScmItemIds, stdScmVId, structId);
    }

    /**
     * Loads audited (status "C") current-version schemes whose entries mention the structure,
     * newest first. The loop re-checks each entry's structure id in memory and breaks at the first
     * hit, so a scheme is listed once even if several entries use the structure. A zero id returns
     * an empty list without querying.
     */
    protected List<DynamicObject> queryStdScmByStructureId(Long structureId) {
        if (structureId == 0) {
            return new ArrayList<>(0);
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_stdscm");
        QFilter qFilter = new QFilter("entryentity.salstructurent.id", "in", Lists.newArrayList(structureId));
        qFilter.and("status", "=", "C");
        qFilter.and("iscurrentversion", "=", Boolean.TRUE);
        DynamicObject[] stdScmDys = helper.load("id,name,boid,salaystructure,sourcevid,createorg,entryentity,entryentity.salstructurent,entryentity.appscope,entryentity.standarditem,entryentity.salarystandard,entryentity.stdscmcoetab",
            new QFilter[] {qFilter}, "modifytime desc");

        if (stdScmDys == null || stdScmDys.length == 0) {
            return new ArrayList<>(0);
        }

        List<DynamicObject> result = new ArrayList<>(10);
        for (DynamicObject stdScmDy : stdScmDys) {
            DynamicObjectCollection entryDyColl = stdScmDy.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryDy : entryDyColl) {
                long structureEntryId = entryDy.getLong("salstructurent.id");
                if (structureEntryId == structureId) {
                    result.add(stdScmDy);
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Writes the header currency straight onto each row object inside beginInit/endInit, then
     * refreshes the entry and the total label so totals regroup under the new currency.
     */
    protected void updateEntByDefCurrency() {
        Object defCurrencyId = this.getModel().getValue("defcurrency");
        this.getModel().beginInit();
        List<DynamicObject> adjEntries = this.getModel().getDataEntity(true).getDynamicObjectCollection("adjentry");
        for (DynamicObject adjEntry : adjEntries) {
            adjEntry.set("currency", defCurrencyId);
        }
        this.getModel().endInit();
        this.getView().updateView("adjentry");
        this.setTotalAmount();
    }

    /**
     * Parent form ids whose "parentpagechanged" notifications clientCallBack accepts.
     */
    protected abstract List<String> getParentEntityId();

    /**
     * Default returns null; getDefaultStartDate uses it only when the header start date is empty.
     */
    protected Date getParentPageDate() {
        return null;
    }

    /**
     * Header "billbsed" first, then the parent-page date; the result can be null when both are
     * empty.
     */
    protected Date getDefaultStartDate() {
        Date billBsed = getModel().getDataEntity().getDate("billbsed");
        if (billBsed == null) {
            billBsed = this.getParentPageDate();
        }

        return billBsed;
    }

    /**
     * Header "billsled"-style end date first, falling back to the system maximum effective end
     * date from TimelineServiceHelper.
     */
    protected Date getDefaultEndDate() {
        Date billBsled = getModel().getDataEntity().getDate("billbsled");
        if (billBsled == null) {
            billBsled = TimelineServiceHelper.getSysMaxEffEndDate();
        }

        return billBsled;
    }

    /**
     * The current form id serves as the entity number in base-data filters and as "baseEntityId"
     * in the common calculation parameters.
     */
    protected String getCurrentEntityNumber() {
        return this.getView().getFormShowParameter().getFormId();
    }

    /**
     * This flag decides field visibility in beforeBindData, whether a structure is required before
     * adding items, the extra item filter in showStandardItemF7 and the organization defaults in
     * updateSalaryOrgByPeAdminOrg.
     */
    protected boolean isUseAdjFile() {
        return getModel().getDataEntity().getBoolean("isuseadjfile");
    }

    // 构建匹配和计算公共参数
    protected Map<String, Object> buildCommonParam() {
        Map<String, Object> commonParam = new HashMap<>(8);
        commonParam.put("baseEntityId", getCurrentEntityNumber());
        commonParam.put("userFilledFields", new HashSet<String>(0));
        commonParam.put("opName", ResManager.loadKDString("添加定调薪项目", "DecAdjTempOfferEdit_2", "swc-hcdm-formplugin", new Object[0]));
        commonParam.put("appScope", getAppScope());
        commonParam.put("_modifyAmountByCurrencyPrecisionBeforeCalc", true);
        commonParam.put("excTableId", 0L);
        return commonParam;
    }

    /**
     * Calculation consumes the match result, not the raw parameters. Any exception from either
     * step is logged and yields an empty map, so callers continue with no calculated rows instead
     * of failing the add operation.
     */
    protected Map<String, Map<String, Object>> executePersonAdjChain(Map<String, Map<String, Object>> matchParam, Map<String, Object> commonParam) {
        if (MapUtils.isEmpty(matchParam)) {
            return Collections.emptyMap();
        }
        try {
            Map<String, Map<String, Object>> matchResult = PersonAdjHelper.matchStdTable(matchParam, commonParam);
            return PersonAdjHelper.calculate(matchResult, commonParam);
        } catch (Exception exc) {
            logger.error("匹配计算异常", exc);
        }
        return new LinkedHashMap<>(16);
    }

    /**
     * Returns null when ids, cached data or the property is missing. Otherwise it builds one item
     * per id, setting both the loaded object ("fbasedataid") and the raw id ("fbasedataid_id").
     */
    protected static DynamicObjectCollection genMulBaseDataCollection(List<Object> values, Map<Object, DynamicObject> cacheDataMap, MulBasedataProp property) {
        if (CollectionUtils.isEmpty(values) || CollectionUtils.isEmpty(cacheDataMap) || property == null) {
            return null;
        }

        return values.stream().map(id -> {
            DynamicObject tempObject = (DynamicObject) property.getItemType().createInstance();
            DynamicObject dynamicObject = cacheDataMap.get(id);
            tempObject.set("fbasedataid", dynamicObject);
            tempObject.set("fbasedataid_id", id);
            return tempObject;
        }).collect(Collectors.toCollection(DynamicObjectCollection::new));
    }

    /**
     * Collects, per multi-basedata field of the entry, the union of ids across all calculated
     * rows; only values that are Lists count. Each field then needs one loadReferenceDataBatch
     * call, instead of one per row.
     */
    protected Map<String, Map<Object, DynamicObject>> queryMulDataMap(Map<String, Map<String, Object>> calcResult, EntityType entityType) {
        BillModel model = (BillModel)this.getModel();
        Map<String, Map<Object, DynamicObject>> queryDataMap = new HashMap<>(4);
        Map<String, IDataEntityProperty> fields = entityType.getFields();
        Set<String> mulBaseDataFields = fields.entrySet().stream()
            .filter(e -> e.getValue() instanceof MulBasedataProp)
            .map(Map.Entry::getKey)
            .collect(Collectors.toSet());

        Map<String, Set<Object>> mulBaseDataFieldIdMap = new HashMap<>(4);
        calcResult.forEach((key, dataMap) -> {
            for (String mulField : mulBaseDataFields) {
                Object ids = dataMap.get(mulField);
                if (!(ids instanceof List)) {
                    continue;
                }
                Set<Object> idSet = mulBaseDataFieldIdMap.computeIfAbsent(mulField, k -> new HashSet<>(8));
                idSet.addAll((List<?>) ids);
            }
        });

        mulBaseDataFieldIdMap.forEach((field, idSet) -> {
            if (CollectionUtils.isEmpty(idSet)) {
                return;
            }

            MulBasedataProp mulBasedataProp = (MulBasedataProp)fields.get(field);
            Map<Object, DynamicObject> loadDataMap = model.loadReferenceDataBatch((DynamicObjectType)mulBasedataProp.getComplexType(), idSet.toArray());
            queryDataMap.put(field, loadDataMap);
        });

        return queryDataMap;
    }

    /**
     * All rows are created in one call and filled inside beginInit/endInit. The i-th calcResult
     * entry, in that map's iteration order, goes to the i-th new row index. Only keys that are
     * adjentry field names are written, null values are skipped, and List values of multi-basedata
     * fields are turned into collections from the preloaded data. After endInit, the rank cell is
     * disabled on every new row whose "isusesalaryrank" is false. An empty result only refreshes
     * the entry.
     */
    protected void batchAddRow(Map<String, Map<String, Object>> calcResult) {
        if (MapUtils.isEmpty(calcResult)) {
            this.getView().updateView("adjentry");
            return;
        }

        BillModel model = (BillModel)this.getModel();
        EntityType entityType = (EntityType) model.getDataEntityType().getAllEntities().get("adjentry");
        Set<String> fieldSet = entityType.getFields().keySet();
        DataEntityPropertyCollection properties = entityType.getProperties();

        // 根据多基础资料的字段，预查询出数据，避免循环中重复查询
        Map<String, Map<Object, DynamicObject>> mulDataMap = queryMulDataMap(calcResult, entityType);

        model.beginInit();
        int[] newRows = model.batchCreateNewEntryRow("adjentry", calcResult.size());
        int i = 0;
        for (Map.Entry<String, Map<String, Object>> entry : calcResult.entrySet()) {
            Map<String, Object> dataMap = entry.getValue();
            int rowIndex = newRows[i];
            // 填入值
            for (String field : fieldSet) {
                Object value = dataMap.get(field);
                if (value == null) {
                    continue;
                }

                IDataEntityProperty property = (IDataEntityProperty) properties.get(field);
                if (property instanceof MulBasedataProp && value instanceof List) {
                    DynamicObjectCollection mulValue = genMulBaseDataCollection((List<Object>)value, mulDataMap.getOrDefault(field, Collections.emptyMap()), (MulBasedataProp)property);
                    model.setValue(field, mulValue, rowIndex);
                    continue;
                }

                model.setValue(field, value, rowIndex);
            }
            i++;
        }
        model.endInit();
        for (int rowIndex : newRows) {
            DynamicObject entryRow = model.getEntryRowEntity("adjentry", rowIndex);
            boolean isUseSalaryRank = entryRow.getBoolean("isusesalaryrank");
            if(!isUseSalaryRank){
                this.getView().setEnable(Boolean.FALSE,rowIndex, new String[]{"salaryrank"});
            }
        }
        this.getView().updateView("adjentry");
    }

    /**
     * Each selected item takes currency and amount from the adjustment row with the same standard
     * item; otherwise it gets the header currency and no amount. Null selections are skipped. All
     * rows are appended in one batch inside beginInit/endInit, then the offer entry is refreshed.
     */
    protected void addRowToOfferEntry(ListSelectedRowCollection selectedRows) {
        Map<Long, OfferEntryInnerBean> standardItemAmountMap = getStandardItemAmountMap();
        TableValueSetter valueSetter = new TableValueSetter();
        valueSetter.addField("offerstandarditem");
        valueSetter.addField("offercurrency");
        valueSetter.addField("offeramount");
        Long defCurrencyId = getModel().getDataEntity().getLong("defcurrency.id");
        for (ListSelectedRow selectedRow : selectedRows) {
            if (selectedRow != null) {
                Long itemId = Long.parseLong(String.valueOf(selectedRow.getPrimaryKeyValue()));
                OfferEntryInnerBean bean = standardItemAmountMap.get(itemId);
                Long currencyId = bean == null? defCurrencyId : bean.getCurrencyId();
                BigDecimal amount = bean == null? null : bean.getAmount();
                valueSetter.addRow(new Object[]{itemId, currencyId, amount});
            }
        }
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.beginInit();
        model.batchCreateNewEntryRow("offerentry", valueSetter);
        model.endInit();
        this.getView().updateView("offerentry");
    }

    /**
     * Primary keys are converted through their string form, so a non-numeric key raises
     * NumberFormatException.
     */
    protected List<Long> getItemIdsFormSelectedRow(ListSelectedRowCollection selectedRows) {
        return selectedRows.stream()
            .map(row -> Long.parseLong(String.valueOf(row.getPrimaryKeyValue())))
            .collect(Collectors.toList());
    }

    /**
     * Returns null when the page has no parent page id; otherwise it looks up the parent view
     * without its plugins.
     */
    protected final IFormView getParentViewNoPlugin() {
        String parentPageId = getView().getFormShowParameter().getParentPageId();
        if (StringUtils.isEmpty(parentPageId)) {
            return null;
        }

        return this.getView().getViewNoPlugin(parentPageId);
    }

    /**
     * Null when there is no parent view; otherwise the parent's full data entity, read through
     * getDataEntity(true).
     */
    protected final DynamicObject getParentDataEntity() {
        IFormView parentViewNoPlugin = getParentViewNoPlugin();
        if (parentViewNoPlugin == null) {
            return null;
        }

        return parentViewNoPlugin.getModel().getDataEntity(true);
    }

    /**
     * Sets the change reason on every adjustment row by index, then refreshes the entry; with no
     * rows nothing is touched.
     */
    protected void fillEntrySalaryAdjRsn(Object newValue) {
        int rowCount = this.getModel().getEntryRowCount("adjentry");
        if (rowCount <= 0) {
            return;
        }

        for (int i = 0; i < rowCount; i++) {
            this.getModel().setValue("entsalaryadjrsn", newValue, i);
        }

        this.getView().updateView("adjentry");
    }
    // 获取父页面的人员属性，用于匹配
    protected Map<String, Object> getParentPersonAttrs(Map<String, Object> result) {
        DynamicObject parentDataEntity = getParentDataEntity();
        if (parentDataEntity == null) {
            return result;
        }

        DataEntityPropertyCollection properties = parentDataEntity.getDataEntityType().getProperties();
        for (IDataEntityProperty property : properties) {
            String fieldName = property.getName();
            // 跳过以_id结尾的字段
            if (fieldName.endsWith("_id")) {
                continue;
            }

            if (property instanceof BasedataProp) {
                result.put(fieldName, CommonHcdmBizHelper.tryGetIdFromDynamicObject(parentDataEntity, fieldName));
                continue;
            }

            if (property instanceof MulBasedataProp) {
                result.put(fieldName, CommonHcdmBizHelper.tryGetIdsFromDynamicObject(parentDataEntity, fieldName));
                continue;
            }

            if (property instanceof TextProp) {
                continue;
            }

            result.put(fieldName, parentDataEntity.get(fieldName));
        }

        this.reviseParentPersonAttrs(result);
        return result;
    }

    /**
     * Moves values from parent field names to the names this page uses, skipping identical pairs.
     * Example: mapping {"a" -> "b"} turns {"a": 5} into {"b": 5}. If "a" is absent, "b" is still
     * put with null, because remove returns null.
     */
    protected void reviseParentPersonAttrs(Map<String, Object> personAttrs) {
        Map<String, String> fieldMap = parentPage2SubPageFieldMap();
        if (fieldMap == null || fieldMap.isEmpty() || personAttrs == null || personAttrs.isEmpty()) {
            return;
        }

        for (Map.Entry<String, String> fieldMapEntry : fieldMap.entrySet()) {
            String parentField = fieldMapEntry.getKey();
            String field = fieldMapEntry.getValue();
            if (StringUtils.equals(parentField, field)) {
                continue;
            }

            // 用remove，避免属性字段设置为不同名字的时候，人员属性变为两个值
            Object removeVal = personAttrs.remove(parentField);
            personAttrs.put(field, removeVal);
        }
    }

    /**
     * 子类补充父页面与子页面字段名称不一致的映射
     * @return Map<父页面字段, 子页面字段>
     */
    protected abstract Map<String, String> parentPage2SubPageFieldMap();

    /**
     * Receives the map already holding the parent attributes, after them, so its entries take
     * precedence for equal keys.
     */
    protected abstract Map<String, Object> fetchDbPersonAttrs(Map<String, Object> personAttrs);

    /**
     * Matched as a substring of each scheme entry's "appscope" in getStdScmItemIds and passed as
     * "appScope" to matching and calculation.
     */
    protected abstract String getAppScope();

    /**
     * 设置总金额
     */
    protected void setTotalAmount() {
        if (!getModel().isDataLoaded()) {
            return;
        }
        List<String> result = getDifferentTotalAmountStrList(getModel().getEntryEntity("adjentry"));
        String totalAmount = "";
        if(!result.isEmpty()) {
            totalAmount = String.join("+", result);
        }
        Label tab = this.<Label> getControl("sumamountlab");
        tab.setText(totalAmount);
        this.getView().updateView("sumamountlab");
    }

    /**
     * 根据调薪项目明细分录分类汇总计算总金额
     * @param entryEntities 调薪项目明细实体集合
     * @return 总金额列表
     */
    protected List<String> getDifferentTotalAmountStrList(DynamicObjectCollection entryEntities) {
        if (CollectionUtils.isEmpty(entryEntities)) {
            return ImmutableList.of();
        }
        List<String> result = Lists.newArrayListWithExpectedSize(entryEntities.size());
        Map<Long, DynamicObject> currencyMap = Maps.newHashMapWithExpectedSize(entryEntities.size());
        Map<Long, DynamicObject> frequencyMap = Maps.newHashMapWithExpectedSize(entryEntities.size());
        //Map<币别,Map<频率,List<分录行>>>
        Map<Long, Map<Long, List<DynamicObject>>> currencyGroupMap = Maps.newHashMapWithExpectedSize(entryEntities.size());
        for (DynamicObject entryEntity : entryEntities) {
            DynamicObject frequencyDy = entryEntity.getDynamicObject("frequency");
            DynamicObject currencyDy = entryEntity.getDynamicObject("currency");
            BigDecimal amount = entryEntity.getBigDecimal("amount");
            if (Objects.isNull(frequencyDy) || Objects.isNull(currencyDy) || Objects.isNull(amount)) {
                continue;
            }
            currencyMap.put(currencyDy.getLong("id"), currencyDy);
            frequencyMap.put(frequencyDy.getLong("id"), frequencyDy);
            Map<Long, List<DynamicObject>> frequencyGroupMap = currencyGroupMap.computeIfAbsent(currencyDy.getLong("id"), k -> Maps.newHashMap());
            List<DynamicObject> dataList = frequencyGroupMap.computeIfAbsent(frequencyDy.getLong("id"), k -> Lists.newArrayList());
            dataList.add(entryEntity);
            frequencyGroupMap.put(frequencyDy.getLong("id"), dataList);
            currencyGroupMap.put(currencyDy.getLong("id"), frequencyGroupMap);
        }
        for (Map.Entry<Long, Map<Long, List<DynamicObject>>> currencyEntry : currencyGroupMap.entrySet()) {
            Map<Long, List<DynamicObject>> currencyEntryValue = currencyEntry.getValue();
            for (Map.Entry<Long, List<DynamicObject>> frequencyEntry : currencyEntryValue.entrySet()) {
                StringBuilder temp = new StringBuilder();
                List<DynamicObject> frequencyEntryValue = frequencyEntry.getValue();
                BigDecimal confirmAmount = frequencyEntryValue.stream()
                        .map(row -> (row.getBigDecimal("amount")))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                String sign = currencyMap.get(currencyEntry.getKey()).getString("sign");
                String pricePrecision = currencyMap.get(currencyEntry.getKey()).getString("amtprecision");
                String frequencyName = frequencyMap.get(frequencyEntry.getKey()).getString("name");
                temp.append(sign)
                        .append(CandidateSetSalApplyHelper.fmtMicrometer(confirmAmount.setScale(Integer.parseInt(pricePrecision), BigDecimal.ROUND_HALF_DOWN).toString()))
                                .append('/').append(frequencyName);
                result.add(temp.toString());
            }
        }
        return result;
    }

    /**
     * 展示添加标准薪酬F7
     * @param entryKey 分录标识
     * @param itemKey 项目标识
     * @param bizType 项目业务类型
     * @param callBackId 回调标识
     */
    protected void showStandardItemF7(String entryKey, String itemKey, String bizType, String callBackId) {
        ListShowParameter f7 = ShowFormHelper.createShowListForm("hsbs_standarditem", true);
        ListFilterParameter listFilterParameter = f7.getListFilterParameter();
        List<QFilter> qFilters = listFilterParameter.getQFilters();

        // 排除已有
        Set<Long> existItemIds = new HashSet<>(collectEntryItemIds(entryKey, itemKey));
        qFilters.add(new QFilter("id", "not in", existItemIds));

        // 基础资料通用过滤
        QFilter commonBaseDataFilter = CommonHcdmBizHelper.getCommonBaseDataFilter("hsbs_standarditem", getCurrentEntityNumber(), getCheckRightAppId("0VO5EV13=I9W"));
        qFilters.add(commonBaseDataFilter);

        // 薪酬项目业务类型过滤
        QFilter salaryItemBizFilter = CommonHcdmBizHelper.getSalaryItemBizFilter(bizType);
        qFilters.add(salaryItemBizFilter);

        // 调薪分录且使用调薪档案时，按薪酬结构/标准薪酬方案的项目过滤
        if ("adjentry".equals(entryKey) && isUseAdjFile()) {
            qFilters.add(new QFilter("id", "in", collectStructAndStdScmItemIds()));
        }

        qFilters.add(new QFilter("status", "=", "C"));
        qFilters.add(new QFilter("enable", "=", "1"));

        f7.setCloseCallBack(new CloseCallBack(this, callBackId));
        this.getView().showForm(f7);
    }

    /**
     * 采集薪酬结构标准薪酬方案项目id列表
     * @return 标准薪酬项目
     */
    protected List<Long> collectStructAndStdScmItemIds() {
        long structId = this.getModel().getDataEntity().getLong("salarystructure.id");
        long stdScmId = this.getModel().getDataEntity().getLong("stdscm.id");

        // 薪酬结构分录项目
        if (stdScmId == 0) {
            return getItemIdsByStructId(structId);
        }

        // 标准薪酬方案项目
        DynamicObject stdScmEntObj = getStdScmDyById(stdScmId);
        if (stdScmEntObj != null) {
            return this.getStdScmItemIds(stdScmEntObj, structId, this.getAppScope());
        }

        return new ArrayList<>(0);
    }

    /**
     * 使用标准薪酬方案获取薪酬项目列表
     * @param stdScmEntObj 标准薪酬方案
     * @return 标准薪酬项目id列表
     */
    protected List<Long> getStdScmItemIds(DynamicObject stdScmEntObj, long structId, String appScope) {
        List<Long> itemIds = new ArrayList<>(16);
        DynamicObjectCollection scmItems = stdScmEntObj.getDynamicObjectCollection("entryentity");
        for (DynamicObject scmDy : scmItems) {
            String appScopeStr = scmDy.getString("appscope");
            if (appScopeStr != null && appScopeStr.contains(appScope) && scmDy.getLong("salstructurent.id") == structId) {
                itemIds.add(scmDy.getLong("standarditem.id"));
            }
        }
        return this.getAuditEnableItemIds(itemIds);
    }

    /**
     * 筛选出已审核且启用的薪酬项目
     * @param itemIds 薪酬项目id列表
     * @return 薪酬项目列表
     */
    protected List<Long> getAuditEnableItemIds(List<Long> itemIds) {
        SWCDataServiceHelper service = new SWCDataServiceHelper("hsbs_standarditem");
        QFilter filter = new QFilter("id", "in", itemIds);
        filter.and(CommonHcdmBizHelper.getSalaryItemBizFilter());
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", "1"));

        DynamicObject[] dys = service.queryOriginalArray("id", new QFilter[] {filter});
        Set<Long> dbItemIds = Arrays.stream(dys).map(dy -> dy.getLong("id")).collect(Collectors.toSet());

        return itemIds.stream().filter(dbItemIds::contains).collect(Collectors.toCollection(() -> new ArrayList<>(10)));
    }

    /**
     * 获取薪酬结构信息
     * @param structId 薪酬结构id
     * @return 薪酬结构动态对象
     */
    protected DynamicObject getStructDyById(long structId) {
        SWCDataServiceHelper service = new SWCDataServiceHelper("hcdm_salaystructure");
        QFilter qFilter = new QFilter("id", "=", structId);

        return service.queryOne("id, entryentity, entryentity.standarditem", new QFilter[] {qFilter});
    }

    /**
     * 获取薪酬结构的薪酬项目
     * @param structId 薪酬结构id
     * @return 薪酬项目列表
     */
    protected List<Long> getItemIdsByStructId(long structId) {
        List<Long> itemIds = new ArrayList<>(16);
        DynamicObject structDy = getStructDyById(structId);
        if (structDy != null) {
            DynamicObjectCollection dyCollEntry = structDy.getDynamicObjectCollection("entryentity");
            for (DynamicObject officeSlyItem : dyCollEntry) {
                itemIds.add(officeSlyItem.getLong("standarditem.id"));
            }
        }

        return this.getAuditEnableItemIds(itemIds);
    }

    /**
     * 采集分录中已有的项目id列表
     * @param entryKey 分录标识
     * @param itemKey 分录中项目标识
     * @return 项目id列表
     */
    protected List<Long> collectEntryItemIds(String entryKey, String itemKey) {
        DynamicObjectCollection dyColl = this.getModel().getEntryEntity(entryKey);
        List<Long> entryItemIds = new ArrayList<>(dyColl.size());
        for (DynamicObject entryRow : dyColl) {
            entryItemIds.add(entryRow.getLong(itemKey + ".id"));
        }

        return entryItemIds;
    }

    /**
     * 获取 Map<标准薪酬项目, 定调薪金额实体> Map
     * @return Map<标准薪酬项目, 定调薪金额实体>
     */
    protected Map<Long, OfferEntryInnerBean> getStandardItemAmountMap() {
        Map<Long, OfferEntryInnerBean> standardItemAmountMap = new HashMap<>(16);
        for (DynamicObject entryRow : this.getModel().getEntryEntity("adjentry")) {
            Long standardItemId = entryRow.getLong("standarditem.id");
            Long currencyId = entryRow.getLong("currency.id");
            BigDecimal amount = entryRow.getBigDecimal("amount");
            OfferEntryInnerBean offerEntryInnerBean = new OfferEntryInnerBean(currencyId, amount);
            standardItemAmountMap.put(standardItemId, offerEntryInnerBean);
        }
        return standardItemAmountMap;
    }

    /**
     * Pairs a currency id with an amount so addRowToOfferEntry can copy both from the adjustment
     * row.
     */
    protected static class OfferEntryInnerBean {
        Long currencyId = null;
        BigDecimal amount = null;

        OfferEntryInnerBean(Long currencyId, BigDecimal amount) {
            this.currencyId = currencyId;
            this.amount = amount;
        }

        public Long getCurrencyId() {
            return currencyId;
        }

        public BigDecimal getAmount() {
            return amount;
        }
    }

    /**
     * 获取标准薪酬方案DynamicObject
     * @param stdScmId 标准薪酬方案id
     * @return 标准薪酬方案DynamicObject
     */
    protected DynamicObject getStdScmDyById(long stdScmId) {
        SWCDataServiceHelper service = new SWCDataServiceHelper("hcdm_stdscm");
        QFilter qFilter = new QFilter("status", "=", "C");
        qFilter.and(new QFilter("id", "=", stdScmId));

        return service.queryOne("id, entryentity, entryentity.salstructurent, entryentity.standarditem, entryentity.standarditem.enable, entryentity.salarystandard.frequency, entryentity.salarystandard.currency, entryentity.appscope ", new QFilter[] {qFilter});
    }

    /**
     * 添加调薪项目明细分录
     * @param itemIds 项目id
     */
    protected void addRowToAdjEntry(List<Long> itemIds) {
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        long defCurrencyId = this.getModel().getDataEntity().getLong("defcurrency.id");
        Date defaultStartDate = this.getDefaultStartDate();
        Date defaultEndDate = this.getDefaultEndDate();
        Object salaryAdjRsn = this.getModel().getValue("salaryadjrsn");
        if (!itemIds.isEmpty()) {
            model.beginInit();
            int[] newRows = model.batchCreateNewEntryRow("adjentry", itemIds.size());
            for (int i = 0; i < newRows.length; i++) {
                int rowIndex = newRows[i];
                Long itemId = itemIds.get(i);
                model.setValue("standarditem", itemId, rowIndex);

                // 变动原因：单据头【变动原因】
                model.setValue("entsalaryadjrsn", salaryAdjRsn, rowIndex);

                // 币别：单据头【本位币】，频率：按月
                model.setValue("currency", defCurrencyId, rowIndex);
                model.setValue("frequency", DecAdjTempConstants.FREQUENCY_MONTHLY, rowIndex);

                // 生效/失效日期：默认日期
                model.setValue("startdate", defaultStartDate, rowIndex);
                model.setValue("enddate", defaultEndDate, rowIndex);
            }
            model.endInit();
        }
        this.getView().updateView("adjentry");
        setTotalAmount();
    }
    /**
     * 根据业务管理组织带出人事业务单元
     * @param peadminorgDy 业务管理组织
     * @param defaultAppId 默认应用ID
     * @param curEntity 当前实体标识
     */
    protected void updateSalaryOrgByPeAdminOrg(DynamicObject peadminorgDy, String defaultAppId, String curEntity) {
        if (Objects.nonNull(peadminorgDy)) {
            long peadminorgId = peadminorgDy.getLong("id");
            this.getModel().setValue("billadminorg", peadminorgId);
            this.getView().updateView("billadminorg");
            if (!this.isUseAdjFile()) {
                return;
            }
            //【组织】字段为空时，根据【业务管理组织】带出【组织】值
            this.getModel().setValue("billmandminorg", peadminorgId);
            this.getView().updateView("billmandminorg");
            if (this.getModel().getValue("org") != null) {
                return;
            }
            DynamicObject hrOrg = CommonHcdmBizHelper.getHrbuFromOrg(peadminorgId);
            if (!HRObjectUtils.isEmpty(hrOrg)) {
                Set<Long> payrollCdmSetByPermItem = SWCPermissionServiceHelper.getPayrollCdmSetByPermItem(getCheckRightAppId(defaultAppId), curEntity, "47150e89000000ac");
                if (payrollCdmSetByPermItem == null || payrollCdmSetByPermItem.contains(hrOrg.getLong("id"))) {
                   this.getModel().setValue("org", hrOrg.getLong("id"));
                   this.getView().updateView("org");
                }
            }
        }
    }

    //根据生效时间设置分录行的生效时间
    protected void  updateEntryStartDate(Object newValue){
        if (!(newValue instanceof Date)) {
            return;
        }

        Date transferDate = (Date) newValue;

        this.getModel().setValue("billbsed", transferDate);

        DynamicObjectCollection entries = getModel().getDataEntity(true).getDynamicObjectCollection("adjentry");
        if (entries == null || entries.isEmpty()) {
            return;
        }

        for (int i = 0; i < entries.size(); i++) {
            this.getModel().setValue("startdate", transferDate, i);
        }

        this.getView().updateView("adjentry");
    }

    //开启【使用调薪档案】时,单据的【标准薪酬方案、薪酬结构、组织、国家/地区、管理业务组织、员工组】带出到人员
    protected Map<String, Object> collectBillDataWhenUseFile() {
        Map<String, Object> entityFieldValues = new HashMap<>(16);
        DynamicObject dataEntity = getModel().getDataEntity();
        if (dataEntity.getBoolean("isuseadjfile")) {
            entityFieldValues.put("salarystructure", dataEntity.getLong("salarystructure.id"));
            entityFieldValues.put("stdscm", dataEntity.getLong("stdscm.id"));
            entityFieldValues.put("hcdmorg", dataEntity.getLong("org.id"));
            entityFieldValues.put("country", dataEntity.getLong("billcountry.id"));
            entityFieldValues.put("manageadminorg", dataEntity.getLong("billmandminorg.id"));
            entityFieldValues.put("empgroup", dataEntity.getLong("billempgroup.id"));
        }
        return entityFieldValues;
    }
}
