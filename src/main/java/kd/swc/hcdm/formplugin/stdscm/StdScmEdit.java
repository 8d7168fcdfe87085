/*
 * Drives the edit page of a salary scheme whose header holds several salary structures, an
 * effective date `bsed` and a country, and whose `entryentity` grid pairs a structure entry, a
 * salary item, a salary standard, a match type and coefficient tables in each row.
 * `registerListener` and `beforeF7Select` narrow every selector to data the create org may use,
 * and the bind hooks fill derived columns, highlight matched rows and check whether structure
 * items have drifted. `propertyChanged` reacts to edits, often by opening a confirm dialog. The
 * answer returns through `confirmCallBack` keyed by a callback id, with the old value carried in
 * the dialog's custom value or the page cache so Cancel can restore it. Almost every path ends in
 * `lockIsMatchGradeRank`, which recomputes which grid cells are locked from what each row already
 * holds.
 */
package kd.swc.hcdm.formplugin.stdscm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hcdm.common.enums.StdScmMatchTypeEnum;
import kd.swc.hcdm.business.application.helper.HCDMDbHelper;
import kd.swc.hcdm.business.domain.country.CountryHelper;
import kd.swc.hcdm.business.domain.country.CountryPolicy;
import kd.swc.hcdm.business.domain.country.CountryRefChanged;
import kd.swc.hcdm.common.enums.HCDMErrInfoEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCGridUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * hcdm_stdscm详情插件
 *
 */
public final class StdScmEdit extends SWCDataBaseEdit implements BeforeF7SelectListener, HyperLinkClickListener, CountryRefChanged {
    /**
     * Action id of the close callback for the salary standard list that the `addsalarystandard`
     * toolbar item opens. `closedCallBack` matches it to turn the chosen standards into new rows.
     */
    private static final String ADD_ITEM_RTN = "addItemReturn";
    /** 匹配项：1 */
    private static final String MATCH_VALUE = "1";
    /**选中行背景色*/
    private static final String TICK_ROW_BACKCOLOR = "#F2F6FF";
    // 薪酬结构
    public static final String SALARY_STRUCTURE = "salaystructure";
    //薪酬结构分录
    public static final String SALSTRUCTUR_ENT = "salstructurent";
    // 薪酬标准系数表
    public static final String STD_SCM_COE_TAB = "stdscmcoetab";
    public static final String LATESTCOEFFICI_ENT = "latestcoefficientnum";
    /** 二次弹窗确认*/
    private static final String CONFIRM_CALL_BACK_ID_CHECK = "confirm_call_back_id_check";
    /**
     * Page cache key that `checkEffVersionItem` sets to "true" after it has shown its drift
     * prompt. While the page cache keeps it, the prompt appears at most once on this page.
     */
    private static final String STANDARD_ITEM_ID_CHECK = "standard_item_id_check";
    /**
     * Callback id of the dialog opened by `bsedChangeConfirm`. On Cancel the previous date is read
     * back from the page cache key `temp_bsed_confirm`.
     */
    private static final String CONFIRM_CALL_BACK_BSED_CHANGE = "confirm_call_back_bsed";
    //没选择薪酬标准，锁定 匹配方式、超档控制
    private static final String[] lockColWithoutSalaryStandard = new String[]{"matchstrategyid", "excesscontrol"};
    //未维护薪酬结构分录时锁定的列
    private static final String[] lockColWithoutSalstructurEnt = new String[]{"standarditem", "salarystandard", "matchtype", "appscope", STD_SCM_COE_TAB,
            "matchstrategyid", "excesscontrol"};
    //未维护薪资项目时锁定的列
    private static final String[] lockColWithoutStandardItem = new String[]{"salarystandard", "matchtype",
            "appscope", STD_SCM_COE_TAB, "matchstrategyid", "excesscontrol"};
    @Override
    public void initialize() {
        // The package data listener lets `handlePackageDataEvent` replace the `matchtype` combo
        // options cell by cell while the grid is packaged for the client, so each row can offer a
        // different list.
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
        entryGrid.addPackageDataListener(this::handlePackageDataEvent);
    }
    @Override
    public void afterAddRow(AfterAddRowEventArgs args){
        // A freshly added row has no structure entry yet, so recomputing locks here makes it fall
        // into the most restrictive lock group at once.
        this.lockIsMatchGradeRank();
    }
    @Override
    public void registerListener(EventObject eventObject) {
        // All selectors below report to this plugin's `beforeF7Select`, which tells them apart by
        // property name and adds the matching filters.
        super.registerListener(eventObject);
        this.addItemClickListeners("advcontoolbarap");

        BasedataEdit entBaseDataField = this.getView().getControl(STD_SCM_COE_TAB);
        entBaseDataField.addBeforeF7SelectListener(this);

        BasedataEdit matchStrategyBaseDataField = this.getView().getControl("matchstrategyid");
        matchStrategyBaseDataField.addBeforeF7SelectListener(this);

        //薪酬结构分录
        BasedataEdit salStructurEntBasedataEdit = this.getView().getControl(SALSTRUCTUR_ENT);
        salStructurEntBasedataEdit.addBeforeF7SelectListener(this);

        //薪资项目
        BasedataEdit standardItemBasedataEdit = this.getView().getControl("standarditem");
        standardItemBasedataEdit.addBeforeF7SelectListener(this);
        //系数表
        MulBasedataEdit scmCoeTab = this.getView().getControl(STD_SCM_COE_TAB);
        scmCoeTab.addBeforeF7SelectListener(this);

        //注册标签的点击事件
        Label label = this.getView().getControl("latestcoefnum");
        // The `latestcoefnum` label is only wired when the form actually contains it, so a layout
        // without the label does not fail during registration.
        if(label != null) {
            label.addClickListener(this);
        }

        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
        List<String> fieldList = Arrays.asList(SALARY_STRUCTURE, "salarystandard", "country");
        // These three field keys are handed to `CountryHelper`, which takes part in the country
        // checks that `propertyChanged` and `confirmCallBack` later run through `CountryHelper`
        // and `CountryPolicy`.
        CountryHelper.registerListenerForBaseData(this,fieldList);
    }
    @Override
    public void beforeBindData(EventObject eventObject) {
        // Computes the read-only `dimname` column for every row before binding, by joining the
        // coefficient dimension names of the row's coefficient tables with "；".
        DynamicObjectCollection ents = this.getModel().getEntryEntity("entryentity");
        MulBasedataDynamicObjectCollection salaystructures = (MulBasedataDynamicObjectCollection) this.getModel().getDataEntity().get("salaystructure");

        // Rows are only processed when the header has at least one salary structure, because entry
        // rows are built from the selected structures.
        if (!SWCListUtils.isEmpty(salaystructures)) {
            for (DynamicObject ent : ents) {
                String dimName = ent.getDynamicObjectCollection(STD_SCM_COE_TAB).stream().map(item -> item.getString("fbasedataid.coefficientdim.name")).collect(Collectors.joining(
                        "；"));
                ent.set("dimname", dimName);
            }
        }
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String parentFormId = formShowParameter.getParentFormId();
        String sourceSign = (String)formShowParameter.getCustomParam("sourceSign");
        // Without a `sourceSign` parameter the match flag column is hidden. When a sign is present
        // but does not equal the expected value, the column stays visible and no row is flagged.
        if (StringUtils.isEmpty(sourceSign)) {
            getView().setVisible(false, new String[]{"salaryadjfilematch"});
        } else {
            // The sign must be the parent form id followed by "_stdscmhis". For example, a parent
            // id "p1" needs sign "p1_stdscmhis" before the passed standard ids are matched against
            // the rows.
            if (StringUtils.equals(parentFormId + "_stdscmhis", sourceSign)) {
                List<Long> stdTableIdList = (List)formShowParameter.getCustomParam("stdTableId");
                if (!SWCListUtils.isEmpty(stdTableIdList)) {
                    this.salaryAdjFileMatch(stdTableIdList);
                }
            }
        }
        // Locks are computed before binding so the first render already shows locked cells, and
        // the grid is refreshed to carry the `dimname` values set above.
        this.lockIsMatchGradeRank();
        this.getView().updateView("entryentity");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent args) {
        // The property name selects the filter branch, and filters are always added on top of
        // whatever the selector already carries. The create org of the scheme drives most
        // permission filters, except in the `coefficienttab` branch, which uses the org of the
        // current request.
        String fieldKey = args.getProperty().getName();
        Long createOrgId = this.getModel().getDataEntity().getLong("createorg.id");
        DynamicObject entityInfoDy = null;
        switch (fieldKey) {
            case "coefficienttab":
                //系数表页面进行过滤
                long orgID = RequestContext.get().getOrgId();
                QFilter orgFilter = SWCPermissionServiceHelper.getBaseDataFilter("hcdm_coefficienttab", orgID);
                args.addCustomQFilter(orgFilter);
                break;
            case SALARY_STRUCTURE:
                // 薪酬结构过滤
                if (CountryHelper.checkInvalidAndSetFilter(this, args.getProperty(), null, args.getCustomQFilters(), true)) {
                    args.setCancel(true);
                    return;
                }
                // Only audited ("C") and enabled structures can be picked, further limited by the
                // base data permission filter of the create org whenever the helper returns one.
                QFilter salayStructureQFilter = new QFilter("status", "=", "C");
                salayStructureQFilter.and(new QFilter("enable", "=", "1"));
                QFilter useOrgFilter = SWCPermissionServiceHelper.getBaseDataFilter("hcdm_salaystructure", createOrgId);
                if (useOrgFilter != null) {
                    salayStructureQFilter.and(useOrgFilter);
                }
                args.addCustomQFilter(salayStructureQFilter);
                break;
            case "salarystandard":
                if (CountryHelper.checkInvalidAndSetFilter(this, args.getProperty(), null, args.getCustomQFilters(), true)) {
                    args.setCancel(true);
                    return;
                }
                //根据薪资项目和生效日期，薪资标准页面过滤
                Date bsed = (Date) this.getModel().getValue("bsed");
                // An effective date is required because the `firstbsed` filter below compares
                // against it. Without one the user gets an error and the selector does not open.
                if (bsed == null) {
                    getView()
                            .showErrorNotification(
                            ResManager.loadKDString("请先填写生效日期。", "StdScmEdit_6", "swc-hcdm-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // The salary item of the row being edited restricts standards to those whose
                // `salarystditem.salaryitem` equals it. `lockIsMatchGradeRank` keeps
                // `salarystandard` locked until `standarditem` is chosen.
                DynamicObject dynamicObject = this.getModel().getEntryRowEntity("entryentity", args.getRow());
                Long standarditem = dynamicObject.getLong("standarditem.id");

                QFilter qFilter = new QFilter("salarystditem.salaryitem", "=", standarditem);

                // When a permission filter exists, the item filter is ANDed into it and the
                // combined filter is added. Otherwise the item filter is added alone.
                QFilter salaryStandardQFilter = SWCPermissionServiceHelper.getBaseDataFilter("hcdm_salarystandard", createOrgId);
                if (salaryStandardQFilter != null) {
                    salaryStandardQFilter.and(qFilter);
                    args.addCustomQFilter(salaryStandardQFilter);
                } else {
                    args.addCustomQFilter(qFilter);
                }
                // A standard qualifies only if its first effective date is on or before the
                // scheme's `bsed`. This is the same rule `bsedChangeConfirm` enforces when the
                // date moves: rows whose `firstbsed` is after `bsed` are cleared.
                QFilter firstBsedQFilter = new QFilter("firstbsed", "<=", bsed);
                args.addCustomQFilter(firstBsedQFilter);
                break;
            case STD_SCM_COE_TAB:
                //系数表进行过滤
                QFilter coefficienttabEntqFilter = SWCPermissionServiceHelper.getBaseDataFilter("hcdm_coefficienttab", createOrgId);
                if (coefficienttabEntqFilter != null) {
                    args.addCustomQFilter(coefficienttabEntqFilter);
                }
                break;
            case "matchstrategyid":
                //未选薪酬标准或匹配方式为不匹配时，匹配策略不可选
                entityInfoDy = this.getModel().getEntryRowEntity("entryentity", args.getRow());
                // A filter of "1" = -1 can never match, so the strategy selector lists nothing
                // when the row has no standard (id 0) or its match type is the no-match code.
                long salaryStdVid = entityInfoDy.getLong("salarystandard.id");
                if (0 == salaryStdVid || StdScmMatchTypeEnum.SEL_GRADE_RANK_NO_MATCH.getCode().equals(entityInfoDy.getString("matchtype"))) {
                    args.addCustomQFilter(new QFilter("1", "=", -1));
                }
                break;
            case "standarditem":
                //薪资项目页面进行过滤
                entityInfoDy = this.getModel().getEntryRowEntity("entryentity", args.getRow());
                // Salary items are limited to the items stored under the row's structure entry,
                // looked up in the map that `queryStructItemId` builds from the header structures.
                // When that map is empty, no item filter is added.
                Long salstructurentId = entityInfoDy.getLong("salstructurent.id");
                Set<Long> itemIds = new HashSet<>(16);
                Map<Long, List<Long>> structAndItemIdsMap = this.queryStructItemId(this.getModel().getDataEntity(), itemIds);
                if (null != structAndItemIdsMap && structAndItemIdsMap.size() > 0) {
                    args.addCustomQFilter(new QFilter("id", "in", structAndItemIdsMap.get(salstructurentId)));
                }
                break;
            case "salstructurent":
                //薪酬结构分录页面过滤
                Set<Long> itemOutIds = new HashSet<>(16);
                // The map's keys are the header structures that have at least one item row in the
                // database, so a structure without items never appears in this selector.
                Map<Long, List<Long>> structAndItemIdMap = this.queryStructItemId(this.getModel().getDataEntity(), itemOutIds);
                if (null != structAndItemIdMap && structAndItemIdMap.size() > 0) {
                    args.addCustomQFilter(new QFilter("id", "in", structAndItemIdMap.keySet()));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        //二次弹窗提示检查
        this.checkEffVersionItem();
        this.getView().updateView("entryentity");
        IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        clientViewProxy.invokeControlMethod("entryentity", "setColEditorProp", new Object[]{"matchtype", "isDynamicOption", true});
        // Shows the entry toolbar and enables `plansetting` only when the header holds at least
        // one structure.
        lockEntryEntity();
    }
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
    }
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String clickedKey = evt.getItemKey();
        switch (clickedKey) {
            case "addsalarystandard":
                // Opens a multi-select list of salary standards. Those already used in the grid
                // are excluded by `salarystandardFilter`, and the selection comes back through
                // `closedCallBack` under `ADD_ITEM_RTN`.
                ListShowParameter showParam = ShowFormHelper.createShowListForm("hcdm_salarystandard", true);
                List<QFilter> qFilters = this.salarystandardFilter();
                showParam.setListFilterParameter(new ListFilterParameter(qFilters, null));
                showParam.setCloseCallBack(new CloseCallBack(this, ADD_ITEM_RTN));
                this.getView().showForm(showParam);
                break;
            default:
                break;
        }


    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Each confirm dialog of this page registers its own callback id. The matching branch
        // applies or undoes the change that opened the dialog.
        switch(event.getCallBackId()) {
            case SALARY_STRUCTURE:
                // Answer to the structure removal prompt from `delStructureMsg`. The dialog's
                // custom value holds the old structure ids, joined with ",".
                updateSalaryStructure(this, event);
                break;
            case "country":
                // Clearing the country clears `salaystructure` data, removes references to
                // structure entries and clears `salarystandard`, each with the flag shown.
                // `CountryHelper` then applies this policy to the answer.
                CountryPolicy countryPolicy = CountryPolicy
                        .createInstance()
                        .putErrorInfoEnum("country", HCDMErrInfoEnum.COMMON_CLEAR_COUNTRY_CONFIRM)
                        .putClearPolicy(SALARY_STRUCTURE, CountryPolicy.ClearDataPolicyEnum.DELETE_DATA_ONLY, true)
                        .putClearPolicy(SALSTRUCTUR_ENT, CountryPolicy.ClearDataPolicyEnum.COMMON_DELETE_ENTITY_REFERENCE, true)
                        .putClearPolicy("salarystandard", CountryPolicy.ClearDataPolicyEnum.DELETE_DATA_ONLY, false)
                        .build();
                CountryHelper.confirmCallBackForCountry(this, event, countryPolicy);
                break;
            case CONFIRM_CALL_BACK_ID_CHECK:
                // OK on the drift prompt still re-checks the edit permission, because the page may
                // have been open for a while. Only with that permission is the "change" operation
                // invoked; otherwise an error is shown and nothing runs.
                if (!MessageBoxResult.Cancel.equals(event.getResult())) {
                    boolean hasPerm = SWCPermissionServiceHelper.hasPerm(this.getCheckRightAppId("0VO5EV13=I9W"),
                            "hcdm_stdscm", "4715a0df000000ac");
                    if (!hasPerm) {
                        getView().showErrorNotification(
                                ResManager.loadKDString("您没有业务对象“薪酬体系”的“修改”操作的功能权限。", "StdScmEdit_5",
                                        "swc-hcdm-formplugin", new Object[0]));
                        return;
                    }
                    this.getView().invokeOperation("change");
                }
                break;
            case CONFIRM_CALL_BACK_BSED_CHANGE:
                // Cancel restores the date that `bsedChangeConfirm` saved through
                // `SWCDateTimeUtils.format`. That text must parse with "yyyy-MM-dd"; if it does
                // not, a `KDBizException` is raised. The `setValue` sits inside
                // `beginInit`/`endInit` so the restore counts as initialization rather than a
                // fresh edit.
                if (MessageBoxResult.Cancel.equals(event.getResult())) {
                    String bsedStr = (String) this.getView().getPageCache().get("temp_bsed_confirm");
                    try {
                        Date bsed = new SimpleDateFormat("yyyy-MM-dd").parse(bsedStr);
                        this.getModel().beginInit();
                        this.getModel().setValue("bsed", bsed);
                        this.getModel().endInit();
                        this.getView().updateView("bsed");
                    } catch (ParseException exc) {
                        throw new KDBizException(exc, new ErrorCode("","SimpleDateFormat error"));
                    }
                    // This break ends the Cancel path only. OK falls through to the clearing loop
                    // below.
                    break;
                }
                // OK keeps the new date and clears every standard that starts after it. A row
                // whose `firstbsed` is null or not after `bsed` keeps its standard. These
                // `setValue` calls are outside init mode, so each clear passes through the
                // `salarystandard` branch of `propertyChanged`.
                DynamicObjectCollection dyColl = this.getModel().getEntryEntity("entryentity");
                Date bsed = this.getModel().getDataEntity().getDate("bsed");
                for (int i = 0; i < dyColl.size(); i++) {
                    DynamicObject dyObj = dyColl.get(i);
                    Date date = dyObj.getDate("salarystandard.firstbsed");
                    if (date != null && date.after(bsed)) {
                        this.getModel().setValue("salarystandard", null, i);
                    }
                }
                this.getView().updateView("entryentity");
                break;
            // Answer to the duplicate coefficient value prompt raised by
            // `onCoeTabPropertyChanged`.
            case "COMFIRM_CALLBACK_COE_TAB":
                onCoeTabComfirmCallBack(event);
                break;
            default:
                break;

        }
    }

    @Override
    public StringJoiner getChangedInfoOfRefField(boolean isGeneral) {
        // Builds the text that lists references no longer matching the chosen country. The map
        // from `getSortLinkedMap` fixes the section order: structures, scheme entity set,
        // standards.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        long countryId = dataEntity.getLong("country.id");

        Map<HCDMErrInfoEnum, StringJoiner> errMsgMap = CountryHelper.getSortLinkedMap(Arrays.asList(HCDMErrInfoEnum.COMMON_SAL_STRUCTURE,
                HCDMErrInfoEnum.SCM_ENTITY_SET, HCDMErrInfoEnum.COMMON_SAL_STANDARD));

        Set<Long> allSalStructIdSet = new HashSet<>(16);
        Set<Long> allSalStdIdSet = new HashSet<>(16);
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
        Set<String> structName = new HashSet<>();

        // Each row checks its structure entry first. If that entry is flagged, its name is
        // collected and the row's standard is not checked. The two sets stop ids that are already
        // flagged from being reported twice.
        for (DynamicObject entity : entryEntity) {
            DynamicObject salStructDy = entity.getDynamicObject("salstructurent");
            boolean structChanged = isCountryChanged(countryId, errMsgMap, allSalStructIdSet, salStructDy, HCDMErrInfoEnum.COMMON_SAL_STRUCTURE, false);
            if (structChanged) {
                structName.add(salStructDy.getString("name"));
            } else {
                isCountryChanged(countryId, errMsgMap, allSalStdIdSet, entity.getDynamicObject("salarystandard"), HCDMErrInfoEnum.COMMON_SAL_STANDARD, false);
            }
        }

        if (structName.size() > 0) {
            StringJoiner joiner = new StringJoiner("、");
            for (String element : structName) {
                joiner.add(element);
            }
            // The `SCM_ENTITY_SET` section is replaced by one clear-confirm sentence naming all
            // flagged structures joined with "、". The names come from a `HashSet`, so their order
            // is not fixed.
            errMsgMap.put(HCDMErrInfoEnum.SCM_ENTITY_SET, new StringJoiner("").add(HCDMErrInfoEnum.SCM_ENTITY_CLEAR_CONFIRM.getMsg(joiner.toString())));
        }
        return CountryHelper.getErrMsg(errMsgMap);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String callBackValue = closedCallBackEvent.getActionId();
        switch (callBackValue) {
            case ADD_ITEM_RTN:
                // Return data is the list's selected rows. A null or empty selection, such as
                // closing without choosing, is ignored by `newEntriesOperate`.
                ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                newEntriesOperate(rows);
                break;
            default:
                break;

        }
    }

    @Override
    public void afterCopyData(EventObject event) {
        super.afterCopyData(event);
        // 复制数据后，清空分录的适用范围字段值
        DynamicObjectCollection dyColl = this.getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isEmpty(dyColl)) {
            return;
        }
        // Every copied row loses its `appscope` value, so the copy starts with no scope. Other
        // columns are kept.
        for (int i = 0; i < dyColl.size(); i++) {
            this.getModel().setValue("appscope", null, i);
        }
        this.getView().updateView("entryentity");
    }

    private void onCoeTabPropertyChanged(PropertyChangedArgs args) {
        // Only the first change in the set is examined, and its row index is later used to restore
        // and to refresh `dimname`.
        ChangeData changeSet = args.getChangeSet()[0];
        MulBasedataDynamicObjectCollection newValue = (MulBasedataDynamicObjectCollection) changeSet.getNewValue();
        MulBasedataDynamicObjectCollection oldValue = (MulBasedataDynamicObjectCollection) changeSet.getOldValue();
        List<Long> newTableIds = newValue.stream().map(item -> item.getLong("fbasedataid.id")).collect(Collectors.toList());
        // 系数表删除则return
        if (newTableIds.size() == 0) {
            return;
        }
        if (newTableIds.size() == 1) {
            return;
        }
        SWCDataServiceHelper coeHelper = new SWCDataServiceHelper("hcdm_coefficient");
        // 如果有多个系数表，查询系数表对应系数值是否有重复
        DynamicObject[] coeObjects = coeHelper.load("coefficienttab,coefficienttab.id,coefficienttab.name"
                        + ",coefficienttab.coefficientdim.id,dimclass,dimvalue",
                // 系数表
                new QFilter[]{new QFilter("coefficienttab.id", "in", newTableIds),
                        // 数据状态
                        new QFilter("enable", "=", "1"),
                        // 当前版本
                        new QFilter("iscurrentversion", "=", "1"),
                        // 状态
                        new QFilter("status", "=", "C")});
        // When the load returns null, the coefficient table field is cleared and no prompt is
        // shown.
        if (coeObjects == null) {
            this.getModel().setValue(STD_SCM_COE_TAB, null);
            return;
        }

        // 系数维度-系数维度值-系数表
        Map<Long, Map<Long, List<Long>>> tipsMap = new HashMap<>(16);
        // 暂存系数表，提示中使用名称，减少查询
        Map<Long, String> tableNameMap = new HashMap<>(16);
        // 暂存系数表的系数维度值与Id
        Map<Long, String> dimNameMap = new HashMap<>(16);
        // 暂存 类型对应的名称字段
        Map<String, String> namePropMap = new HashMap<>(coeObjects.length);
        // 组织多个系数值相同的信息
        for (DynamicObject coe : coeObjects) {
            // Coefficient rows without a dimension, a dimension value or a table id are skipped.
            // The dimension map is created before the value check, so a dimension can end up with
            // an empty inner map, which is ignored below.
            long dimId = coe.getLong("coefficienttab.coefficientdim.id");
            if (dimId == 0) {
                continue;
            }
            Map<Long, List<Long>> dimTableMap = tipsMap.computeIfAbsent(dimId, item -> new HashMap<>(16));
            long dimValueId = coe.getLong("dimvalue.id");
            if (dimValueId == 0) {
                continue;
            }
            // 系数值名称
            dimNameMap.put(dimValueId, getCoeDimValueName(coe, namePropMap));
            // Groups table ids by dimension and then by dimension value. For example, tables A
            // (11) and B (12) both holding value 7 of dimension 3 give {3: {7: [11, 12]}}, which
            // yields one tip naming "A、B", the value name and the count 2.
            List<Long> tableNameList = dimTableMap.computeIfAbsent(dimValueId, item -> new ArrayList<>(10));
            Long tableId = coe.getLong("coefficienttab.id");
            if (tableId == 0) {
                continue;
            }
            tableNameMap.put(tableId, coe.getString("coefficienttab.name"));
            tableNameList.add(tableId);
        }
        List<String> tips = new ArrayList<>(10);
        tipsMap.forEach((dimId, dimDataMap) -> {
            if (kd.bos.orm.util.CollectionUtils.isEmpty(dimDataMap)) {
                return;
            }
            dimDataMap.forEach((dimValueId, tableIdList) -> {
                String dimValueName = dimNameMap.getOrDefault(dimValueId, String.valueOf(dimValueId));
                // 如果系数值重复，拼提示
                if (kd.bos.orm.util.CollectionUtils.isEmpty(tableIdList) || tableIdList.size() <= 1) {
                    return;
                }
                String tableNames = tableIdList.stream().map(item -> tableNameMap.getOrDefault(item, String.valueOf(item)))
                        .collect(Collectors.joining("、"));

                tips.add(ResManager.loadKDString("{0}中存在相同的“{1}”，定调薪时会用标准金额*{2}个薪酬标准系数表中{1}的系数值。", "StdScmEdit_14",
                        "swc-hcdm-formplugin", new Object[] { tableNames, dimValueName, tableIdList.size() }));
            });
        });
        // 如果不存在,return
        if (CollectionUtils.isEmpty(tips)) {
            return;
        }
        // The old table ids and the row index travel as the dialog's JSON custom value, so a
        // Cancel in `onCoeTabComfirmCallBack` can put the previous selection back. The new
        // selection stays in the model while the dialog is open.
        List<Long> oldTableIds = oldValue.stream().map(item -> item.getLong("fbasedataid.id")).collect(Collectors.toList());
        Map<String, Object> param = ImmutableMap.of("oldTableIds", oldTableIds, "rowIndex", changeSet.getRowIndex());
        // 如果存在,二次确认是否继续
        this.getView().showConfirm(
                ResManager.loadKDString("多个薪酬标准系数表中存在相同系数维度值，确定是否继续？", "StdScmEdit_13", "",
                        new Object[0]),
                tips.stream().collect(Collectors.joining(System.lineSeparator())),
                MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                new ConfirmCallBackListener("COMFIRM_CALLBACK_COE_TAB", this), null, SerializationUtils.toJsonString(param));
    }

    /**
     * <pre>
     *    获取系数表系数维度值名称
     *
     * </pre>
     *
     * @param coeObject        系数表 DynamicObject
     * @param namePropertyMap  维度类型对应的名称属性缓存
     * @return 系数维度值名称
     */
    private String getCoeDimValueName(DynamicObject coeObject, Map<String, String> namePropertyMap) {
        // A null coefficient row or cache gives an empty name, which `onCoeTabPropertyChanged`
        // stores as the value's display name.
        if (coeObject == null || namePropertyMap == null) {
            return StringUtils.EMPTY;
        }
        String dimClass = coeObject.getString("dimclass");
        // `dimclass` names the base data entity of the dimension value. Its display field is the
        // entity's name property, else its number property, else "id", and it is cached per class
        // so each entity type's metadata is read once per call.
        String showPropField = namePropertyMap.computeIfAbsent(dimClass, item -> {
            BasedataEntityType dataEntityType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(item);
            String nameProperty = dataEntityType.getNameProperty();
            if (!SWCStringUtils.isEmpty(nameProperty)) {
                return nameProperty;
            }
            String numberProperty = dataEntityType.getNumberProperty();
            if (!SWCStringUtils.isEmpty(numberProperty)) {
                return numberProperty;
            }
            return "id";
        });

        return coeObject.getString("dimvalue." + showPropField);
    }

    /**
     * <pre>
     *    系数表二次确认后回调处理
     *
     * </pre>
     */
    private void onCoeTabComfirmCallBack(MessageBoxClosedEvent event) {

        MessageBoxResult result = event.getResult();
        // Only Cancel does anything; OK keeps the tables the user just picked. The restore runs in
        // init mode so setting the old ids does not start the duplicate check again.
        if (MessageBoxResult.Cancel.equals(result)) {
            IDataModel model = this.getModel();
            model.beginInit();
            String customVaule = event.getCustomVaule();
            // With no custom value, the old selection cannot be rebuilt, so the field is cleared
            // instead.
            if (SWCStringUtils.isEmpty(customVaule)) {
                this.getModel().setValue(STD_SCM_COE_TAB, null);
                return;
            }
            JSONObject param = JSON.parseObject(customVaule);
            Integer rowIndex = param.getInteger("rowIndex");
            JSONArray objects = param.getJSONArray("oldTableIds");
            if (objects == null) {
                this.getModel().setValue(STD_SCM_COE_TAB, null);
            } else {
                // JSON numbers can come back as `Integer` or `Long`, so each id goes through
                // `String` to `Long` before it is set as the multi-select value.
                Object[] values = objects.stream().map(item -> Long.valueOf(String.valueOf(item))).toArray();
                this.getModel().setValue(STD_SCM_COE_TAB, values, rowIndex);
            }
            model.endInit();
            // Init mode skips the usual `propertyChanged` follow-up, so locks and the row's
            // `dimname` are recomputed here by hand.
            this.lockIsMatchGradeRank();
            updateDimName(rowIndex);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String fieldKey = args.getProperty().getName();
        switch (fieldKey) {
            // Header structure changes decide between confirming removals, appending rows for new
            // structures, or only refreshing the toolbar state.
            case "salaystructure":
                this.delStructureMsg(args);
                this.getView().updateView("entryentity");
                break;
            case STD_SCM_COE_TAB:
                // The duplicate check runs first, and may open a dialog while the new tables stay
                // in place. Locks and the row's dimension names are then refreshed from the
                // current model.
                onCoeTabPropertyChanged(args);
                this.lockIsMatchGradeRank();
                updateDimName(args.getChangeSet()[0].getRowIndex());
                break;
            case "salarystandard": {
                int rowIndex = args.getChangeSet()[0].getRowIndex();
                DynamicObjectCollection ents = this.getModel().getEntryEntity("entryentity");
                // Clearing a standard also clears the strategy and excess control columns, and
                // clears `matchtype` unless it is the no-match code. Setting a standard on a row
                // with no match type defaults it to contrast-property match, so a newly chosen
                // standard is matchable at once.
                if (null == args.getChangeSet()[0].getNewValue()) {
                    this.getModel().setValue("matchstrategyid", null, rowIndex);
                    this.getModel().setValue("excesscontrol", null, rowIndex);
                    if (!StdScmMatchTypeEnum.SEL_GRADE_RANK_NO_MATCH.getCode().equals(ents.get(rowIndex).getString("matchtype"))) {
                        this.getModel().setValue("matchtype", null, rowIndex);
                    }
                } else if (null != args.getChangeSet()[0].getNewValue() && SWCStringUtils.isEmpty(ents.get(rowIndex).getString("matchtype"))) {
                    this.getModel().setValue("matchtype", StdScmMatchTypeEnum.CONTRAST_PROP_MATCH.getCode(), rowIndex);
                }
                this.lockIsMatchGradeRank();
                this.getView().updateView("entryentity");
            }
            break;
            case "bsed": {
                // A new effective date may invalidate standards already chosen.
                // `bsedChangeConfirm` asks before they are cleared.
                this.bsedChangeConfirm(args);
            }
            break;
            case "salstructurent":
            // Structure entry and salary item values decide which lock group a row falls in, so
            // both trigger a lock refresh.
            case "standarditem":
                this.lockIsMatchGradeRank();
                this.getView().updateView("entryentity");
                break;
            case "matchtype":
                //匹配方式为空或不匹配时，清空并锁定匹配策略、超档控制
                String newValue = (String) args.getChangeSet()[0].getNewValue();
                // A non-empty match type other than no-match unlocks the strategy and excess
                // control cells of that row. An empty or no-match type clears them and locks them
                // again.
                if (!SWCStringUtils.isEmpty(newValue) && !StdScmMatchTypeEnum.SEL_GRADE_RANK_NO_MATCH.getCode().equals(newValue)) {
                    for (String filed : lockColWithoutSalaryStandard) {
                        this.getView().setEnable(Boolean.TRUE, args.getChangeSet()[0].getRowIndex(), new String[]{filed});
                    }
                } else {
                    for (String filed : lockColWithoutSalaryStandard) {
                        this.getModel().setValue(filed, null, args.getChangeSet()[0].getRowIndex());
                        this.getView().setEnable(Boolean.FALSE, args.getChangeSet()[0].getRowIndex(), new String[]{filed});
                    }
                }
                break;
            default:
                break;
        }
        // Every field change, whichever branch ran, also goes to the country check, with deletion
        // after confirmation switched on.
        CountryPolicy countryPolicy = CountryPolicy.createInstance().putErrorInfoEnum("country", HCDMErrInfoEnum.COMMON_CLEAR_COUNTRY_CONFIRM).delAfterConfirm(true).build();
        CountryHelper.propertyChangedForCountry(this, args, countryPolicy);
    }

    /**
     *  更新系数维度名称字段
     *
     * @param rowIndex 行号
     */
    private void updateDimName(int rowIndex) {
        // Joins the distinct coefficient dimension names of the row's tables with "；", or clears
        // the column when the row has no tables. Tables with dimensions X, X and Y give "X；Y".
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", rowIndex);
        DynamicObjectCollection tabs = entryRowEntity.getDynamicObjectCollection(STD_SCM_COE_TAB);
        if (!SWCListUtils.isEmpty(tabs)) {
            String dimName = tabs.stream().map(item -> item.getString("fbasedataid.coefficientdim.name")).distinct().collect(Collectors.joining("；"));
            this.getModel().setValue("dimname", dimName, rowIndex);
        } else {
            this.getModel().setValue("dimname", null, rowIndex);
        }
    }

    /**
     * <pre>
     * 比较分录中的薪酬标准首次生效日期和生效日期
     *
     * </pre>
     **/
    private boolean bsedChangeConfirm(PropertyChangedArgs args) {

        // Returns true when no prompt is needed. With no rows or no `bsed` there is nothing to
        // compare.
        DynamicObjectCollection dyColl = this.getModel().getEntryEntity("entryentity");
        Date bsed = this.getModel().getDataEntity().getDate("bsed");
        if (dyColl.isEmpty() || bsed == null) {
            return true;
        }
        // Counts rows that are unaffected, meaning no standard or a first effective date on or
        // before `bsed`. Each affected row adds a "structure-item：standard" line. With 3 rows of
        // which one starts after the new date, the count is 2, not 3, so the prompt lists that one
        // row.
        int nullCount = 0;
        StringBuilder stringBuilder = new StringBuilder();
        for (DynamicObject dyObj : dyColl) {
            Date date = dyObj.getDate("salarystandard.firstbsed");
            if (date == null) {
                nullCount++;
            } else if (!date.after(bsed)) {
                nullCount++;
            } else {
                stringBuilder.append(dyObj.getString("salstructurent.name")).append('-').append(dyObj.getString("standarditem.name"))
                        .append('：').append(dyObj.getString("salarystandard.name")).append("\r\n");
            }
        }
        if (nullCount == dyColl.size()) {
            return true;
        }
        String msg = ResManager.loadKDString("修改生效日期后，以下薪酬标准表将无法使用，系统将清空已填写的薪酬标准表，是否继续？", "StdScmEdit_8",
                "swc-hcdm-formplugin", new Object[0]);
        this.getView().showConfirm(msg, stringBuilder.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                new ConfirmCallBackListener(CONFIRM_CALL_BACK_BSED_CHANGE));
        // The model already holds the new date at this point, so the pre-change value is formatted
        // into the page cache for the Cancel branch of `confirmCallBack` to parse back.
        Date oldValue = (Date) args.getChangeSet()[0].getOldValue();
        this.getView().getPageCache().put("temp_bsed_confirm", SWCDateTimeUtils.format(oldValue));
        return false;
    }

    private void delStructureMsg(PropertyChangedArgs args) {
        String confirmMsg = ResManager.loadKDString("修改薪酬结构，以下存在关联关系的数据将被清空。", "StdScmEdit_0", "swc-hcdm-formplugin", new Object[0]);

        MulBasedataDynamicObjectCollection oldValue = (MulBasedataDynamicObjectCollection) args.getChangeSet()[0].getOldValue();
        // Removed ids are those in the old value but not the new one, and added ids the reverse.
        // Names are only found for removed structures that still exist in `hcdm_salaystructure`.
        List<Long> structureIdsList = oldValue.stream().map(old -> old.getLong("fbasedataid_id")).collect(Collectors.toList());

        MulBasedataDynamicObjectCollection newValue = (MulBasedataDynamicObjectCollection) args.getChangeSet()[0].getNewValue();
        List<Long> updStructureIdsList = newValue.stream().map(old -> old.getLong("fbasedataid_id")).collect(Collectors.toList());

        Set<Long> dells = structureIdsList.stream().filter(item -> !updStructureIdsList.contains(item)).collect(Collectors.toSet());

        SWCDataServiceHelper service = new SWCDataServiceHelper("hcdm_salaystructure");
        QFilter qFilter = new QFilter("id", "in", dells);
        DynamicObject[] structureObj = service.query("id,name", new QFilter[]{qFilter});
        List<String> structureNameList = Arrays.stream(structureObj).map(object -> object.getString("name")).collect(Collectors.toList());
        // 只有新增的薪酬结构时直接添加分录，有删除的薪酬结构时先确认
        List<Long> adds = updStructureIdsList.stream().filter(item -> !structureIdsList.contains(item)).collect(Collectors.toList());
        // Any removed structure with a name leads to a confirm, whose custom value holds all old
        // ids. No removals and no additions only refresh the toolbar state. Pure additions append
        // rows at once without asking.
        if (!SWCListUtils.isEmpty(structureNameList) || SWCListUtils.isEmpty(adds)) {
            if (SWCListUtils.isEmpty(structureNameList)) {
                lockEntryEntity();
                return;
            }
            String structureNames = StringUtils.join(structureNameList, ",");
            String oldStructureIds = StringUtils.join(structureIdsList, ",");
            // The localized pattern receives the removed structure names through %s, joined with
            // ",".
            getView().showConfirm(confirmMsg,
                    String.format(Locale.ROOT, ResManager.loadKDString("体系设置：%s下所有数据。", "StdScmEdit_1", "swc-hcdm-formplugin", new Object[0]),
                            structureNames), MessageBoxOptions.OKCancel,
                    ConfirmTypes.Default, new ConfirmCallBackListener(SALARY_STRUCTURE),
                    null, oldStructureIds);
            return;
        }
        lockEntryEntity();
        addSalaryStructure(adds);
    }

    private void addSalaryStructure(List<Long> adds) {
        // Builds one row per salary item of each added structure, holding the structure id, the
        // item id and 0 as standard. A structure with no item rows adds nothing.
        DynamicObject[] structureEntObjs = getSalaryStructure(adds);
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        TableValueSetter values = new TableValueSetter(new String[0]);
        values.addField(SALSTRUCTUR_ENT, new Object[0]);
        values.addField("standarditem", new Object[0]);
        values.addField("salarystandard", new Object[0]);
        for (DynamicObject structureEntObj : structureEntObjs) {
            DynamicObjectCollection slyItems = structureEntObj.getDynamicObjectCollection("entryentity");
            //判断当前的结构是否没有设置的项目
            if (!SWCListUtils.isEmpty(slyItems)) {
                for (DynamicObject item : slyItems) {
                    values.addRow(new Object[]{structureEntObj.getLong("id"), item.get("standarditem.id"), 0});
                }
            }
        }
        // Rows without a structure entry are removed first. Their index is `seq` minus one, which
        // relies on `seq` being each row's 1-based position in the grid.
        DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
        Iterator<DynamicObject> iterator = rows.iterator();
        List<Integer> delIndex = new ArrayList<>(10);
        while (iterator.hasNext()) {
            DynamicObject slyItems = iterator.next();
            Long salStructureEntId = slyItems.getLong("salstructurent.id");
            if (salStructureEntId == 0) {
                int index = slyItems.getInt("seq") - 1;
                delIndex.add(index);
            }
        }

        int[] dataIndexs = delIndex.stream().mapToInt(Number::intValue).toArray();
        // Deletion and batch creation run inside one init block so the model is rebuilt without
        // per-row change events. Locks are applied afterwards to the new rows.
        model.beginInit();
        model.deleteEntryRows("entryentity",dataIndexs);
        model.batchCreateNewEntryRow("entryentity", values);
        model.endInit();
        //新增分录后锁定单元格
        this.lockIsMatchGradeRank();
        this.getView().updateView("entryentity");
    }

    private DynamicObject[] getSalaryStructure(List<Long> adds) {
        SWCDataServiceHelper service = new SWCDataServiceHelper("hcdm_salaystructure");
        QFilter qFilter = new QFilter("id", "in", adds);
        // Loads each structure with its item entry, which is what the row builders read as
        // `entryentity` and `standarditem.id`.
        return service.load("id,name, entryentity, entryentity.standarditem, entryentity.standarditem.enable",
                new QFilter[]{qFilter});
    }

    private void lockIsMatchGradeRank() {
        // Each row falls into the first group it matches. No structure entry locks seven columns,
        // and no salary item locks six. A missing standard, an empty match type or the no-match
        // code locks only strategy and excess control.
        DynamicObjectCollection ents = this.getModel().getEntryEntity("entryentity");
        List<Integer> withoutSalaryStandarRow = Lists.newArrayListWithExpectedSize(ents.size());
        List<Integer> withoutSalstructurEntRow = Lists.newArrayListWithExpectedSize(ents.size());
        List<Integer> withoutStandardItemEntRow = Lists.newArrayListWithExpectedSize(ents.size());
        for (int index = 0; index < ents.size(); index++) {
            DynamicObject ent = ents.get(index);
            // 薪酬结构分录没有选择，则锁定其后各列
            if (SWCObjectUtils.isEmpty(ent.getDynamicObject(SALSTRUCTUR_ENT))) {
                withoutSalstructurEntRow.add(index);
            } else if (SWCObjectUtils.isEmpty(ent.getDynamicObject("standarditem"))) {
                //薪资项目没有选择，锁定其后各列
                withoutStandardItemEntRow.add(index);
            } else if (SWCObjectUtils.isEmpty(ent.getDynamicObject("salarystandard"))
                    || SWCObjectUtils.isEmpty(ent.getString("matchtype"))
                    || StdScmMatchTypeEnum.SEL_GRADE_RANK_NO_MATCH.getCode().equals(ent.getString("matchtype"))) {
                //没选择薪酬标准或无需匹配，锁定 匹配策略、超档控制
                withoutSalaryStandarRow.add(index);
            }
        }

        // Each group is passed to `SWCGridUtils.lockCell` with its own column list. A row with a
        // structure entry and an item but no standard lands in the third group, so
        // `salarystandard` stays editable while `matchstrategyid` and `excesscontrol` are locked.
        IClientViewProxy clientService = this.getView().getService(IClientViewProxy.class);
        SWCGridUtils.lockCell(clientService, "entryentity",
                withoutSalaryStandarRow.stream().mapToInt(Integer::valueOf).toArray(),
                lockColWithoutSalaryStandard, true);
        SWCGridUtils.lockCell(clientService, "entryentity",
                withoutSalstructurEntRow.stream().mapToInt(Integer::valueOf).toArray(),
                lockColWithoutSalstructurEnt, true);
        SWCGridUtils.lockCell(clientService, "entryentity",
                withoutStandardItemEntRow.stream().mapToInt(Integer::valueOf).toArray(),
                lockColWithoutStandardItem, true);
    }
    private void updateSalaryStructure(AbstractFormPlugin plugin, MessageBoxClosedEvent event) {
        //薪酬结构修改
        String oldValue = event.getCustomVaule();
        // The custom value is never empty here, because `delStructureMsg` only opens this dialog
        // when at least one structure was removed, and the list it joins includes that removed id.
        List<Long> structureIdsList = Arrays.asList(oldValue.split(",")).stream().map(m -> Long.valueOf(m)).collect(Collectors.toList());
        // Cancel puts the old structure ids back in init mode and refreshes the header field. The
        // callback id equals the field key `salaystructure`.
        if (MessageBoxResult.Cancel.equals(event.getResult())) {
            IDataModel model = plugin.getView().getModel();
            model.beginInit();
            model.setValue(event.getCallBackId(), structureIdsList.toArray());
            model.endInit();
            plugin.getView().updateView(event.getCallBackId());
        } else {
            // 删除已移除薪酬结构及空薪酬结构的分录，并为新增的薪酬结构添加分录
            DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
            MulBasedataDynamicObjectCollection salaystructures = (MulBasedataDynamicObjectCollection) this.getModel().getDataEntity().get("salaystructure");
            List<Long> updStructureIdsList = salaystructures.stream().map(old -> old.getLong("fbasedataid_id")).collect(Collectors.toList());
            List<Long> adds = updStructureIdsList.stream().filter(item -> !structureIdsList.contains(item)).collect(Collectors.toList());
            DynamicObject[] structureEntObjs = getSalaryStructure(adds);
            //已移除的薪酬结构
            Set<Long> dells = structureIdsList.stream().filter(item -> !updStructureIdsList.contains(item)).collect(Collectors.toSet());
            List<Integer> delIndex = new ArrayList<>(10);
            Iterator<DynamicObject> iterator = rows.iterator();
            while (iterator.hasNext()) {
                DynamicObject slyItems = iterator.next();
                Long salStructureEntId = slyItems.getLong("salstructurent.id");
                if (dells.contains(salStructureEntId) || salStructureEntId == 0) {
                    int index = slyItems.getInt("seq") - 1;
                    delIndex.add(index);
                }
            }
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            TableValueSetter values = new TableValueSetter(new String[0]);
            values.addField(SALSTRUCTUR_ENT, new Object[0]);
            values.addField("standarditem", new Object[0]);
            values.addField("salarystandard", new Object[0]);
            for (DynamicObject structureEntObj : structureEntObjs) {
                DynamicObjectCollection slyItems = structureEntObj.getDynamicObjectCollection("entryentity");
                //判断当前的结构是否没有设置的项目
                if (!SWCListUtils.isEmpty(slyItems)) {
                    for (DynamicObject item : slyItems) {
                        values.addRow(new Object[]{structureEntObj.getLong("id"), item.get("standarditem.id"), 0});
                    }
                }
            }
            int[] dataIndexs = delIndex.stream().mapToInt(Number::intValue).toArray();
            model.beginInit();
            model.deleteEntryRows("entryentity",dataIndexs);
            model.batchCreateNewEntryRow("entryentity", values);
            model.endInit();
            this.lockIsMatchGradeRank();
            this.lockEntryEntity();
            this.getView().updateView("entryentity");
        }
    }

    private void checkEffVersionItem() {
        // The drift check only runs for an enabled, audited scheme whose data status is "1",
        // opened outside VIEW status, not yet checked on this page, and by a user allowed to edit
        // it.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        if (!"1".equals(dataEntity.getString("enable")) || !"C".equals(dataEntity.getString("status")) || !"1".equals(dataEntity.getString("datastatus"))) {
            return;
        }
        String isCheck = (String) this.getView().getPageCache().get(STANDARD_ITEM_ID_CHECK);
        if (!OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus()) && SWCStringUtils.isEmpty(isCheck)) {
            boolean hasPerm = SWCPermissionServiceHelper.hasPerm(this.getCheckRightAppId("0VO5EV13=I9W"), "hcdm_stdscm", "4715a0df000000ac");
            if (!hasPerm) {
                return;
            }
            Set<Long> itemOutIds = new HashSet<>(16);
            // Reads the items currently stored under the header structures. `itemOutIds` receives
            // every such item id for the tip's second list.
            Map<Long, List<Long>> structAndItemIdMap = this.queryStructItemId(dataEntity, itemOutIds);
            if (!this.isNeedModify(dataEntity, structAndItemIdMap)) {
                return;
            }
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_standarditem");
            DynamicObjectCollection itemDyColl = helper.queryOriginalCollection("id, name", (new QFilter("id", "in", itemOutIds)).toArray());
            if (itemDyColl == null || itemDyColl.isEmpty()) {
                return;
            }
            // The tip lists each distinct salary item of the scheme's rows, then every item of the
            // selected structures, with "、" between names and the trailing separator trimmed.
            StringBuilder sbTip = new StringBuilder();
            sbTip.append(ResManager.loadKDString("当前薪酬体系中包含定调薪项目有：", "StdScmEdit_9", "swc-hcdm-formplugin",
                    new Object[0]));

            Set<Long> standardItemIds = new HashSet<>(16);
            for (DynamicObject obj : dataEntity.getDynamicObjectCollection("entryentity")) {
                if (null != obj.get("standarditem") && !standardItemIds.contains(obj.getLong("standarditem.id"))) {
                    standardItemIds.add(obj.getLong("standarditem.id"));
                    sbTip.append(obj.getString("standarditem.name")).append('、');
                }
            }
            if (sbTip.toString().endsWith("、")) {
                sbTip.deleteCharAt(sbTip.lastIndexOf("、"));
            }
            sbTip.append("\r\n").append(
                    ResManager.loadKDString("当前所选薪酬结构中包含定调薪项目有：", "StdScmEdit_3", "swc-hcdm-formplugin", new Object[0]));
            for (DynamicObject obj : itemDyColl) {
                sbTip.append(obj.getString("name")).append('、');
            }
            if (sbTip.toString().endsWith("、")) {
                sbTip.deleteCharAt(sbTip.lastIndexOf("、"));
            }
            // The flag is set before the dialog opens, so a refresh while the prompt is pending
            // does not show it twice.
            this.getView().getPageCache().put(STANDARD_ITEM_ID_CHECK, "true");
            String msg = ResManager.loadKDString("系统校验出，薪酬结构中定调薪项目已经发生变化，是否变更薪酬体系？", "StdScmEdit_4",
                    "swc-hcdm-formplugin", new Object[0]);
            this.getView().showConfirm(msg, sbTip.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener(CONFIRM_CALL_BACK_ID_CHECK));
        }
    }

    private boolean isNeedModify(DynamicObject dataEntity, Map<Long, List<Long>> structAndItemIdMap) {
        // Returns true when a structure from the database has no rows in the scheme, or when any
        // of its database items is missing from its rows. With database {5: [100, 101]} and rows
        // {5: [100]}, item 101 is missing, so the answer is true. Items present only in rows never
        // trigger it.
        Map<Long, List<Long>> curStructAndItemIdMap = new HashMap<>(16);
        DynamicObjectCollection entryDyColl = dataEntity.getDynamicObjectCollection("entryentity");
        for (DynamicObject obj : entryDyColl) {
            List<Long> itemIds = curStructAndItemIdMap.computeIfAbsent(obj.getLong("salstructurent.id"),
                    list -> new ArrayList<>(16));
            itemIds.add(obj.getLong("standarditem.id"));
        }
        boolean isNeedModify = false;
        for (Map.Entry<Long, List<Long>> mapEntry : structAndItemIdMap.entrySet()) {
            List<Long> curItemIds = curStructAndItemIdMap.get(mapEntry.getKey());
            if (curItemIds == null) {
                isNeedModify = true;
                break;
            }
            List<Long> itemIds = mapEntry.getValue();
            if (itemIds == null) {
                continue;
            }
            boolean itemIdModify = false;
            for (Long itemId : itemIds) {
                if (!curItemIds.contains(itemId)) {
                    itemIdModify = true;
                    break;
                }
            }
            if (itemIdModify) {
                isNeedModify = true;
                break;
            }

        }
        return isNeedModify;
    }
    /**
     * <pre>
     *    查询薪酬结构下的薪资项目
     *
     * </pre>
     *
     * @param itemOutIds 保存薪资项目Id
     * @return 薪资结构下的薪资项目
     **/
    private Map<Long, List<Long>> queryStructItemId(DynamicObject dataEntity, Set<Long> itemOutIds) {
        // With no header structures, an empty map is returned and `itemOutIds` stays untouched.
        DynamicObjectCollection dyColl = dataEntity.getDynamicObjectCollection("salaystructure");
        if (CollectionUtils.isEmpty(dyColl)) {
            return new HashMap<>(0);
        }
        Set<Long> structIds = new HashSet<>(16);
        if (dyColl != null && !dyColl.isEmpty()) {
            for (DynamicObject dynamicObject : dyColl) {
                structIds.add(dynamicObject.getLong("fbasedataid.id"));
            }
        }
        // The placeholder text from `HCDMDbHelper.getFidHolder` must match the parameter array,
        // which holds one entry per distinct structure id.
        String sql = "SELECT FID,FSTANDARDITEMID FROM T_HCDM_SLYSTRUCTUREENT WHERE FID in " + HCDMDbHelper.getFidHolder(structIds.size());
        Object[] params = new Object[structIds.size()];
        int index = 0;
        for (Long structId : structIds) {
            params[index++] = structId;
        }
        // Groups item ids by structure id and adds each item id to the caller's set. Structures
        // without item rows never become keys, which `beforeF7Select` relies on for its structure
        // entry list.
        return SWCDbUtil.query(new DBRoute("swc"), sql, params, rs -> {
            Map<Long, List<Long>> result = new HashMap<>(16);
            while (rs.next()) {
                List<Long> itemIds = result.computeIfAbsent(rs.getLong("FID"), list -> new ArrayList<>(16));
                itemIds.add(rs.getLong("FSTANDARDITEMID"));
                itemOutIds.add(rs.getLong("FSTANDARDITEMID"));
            }
            return result;
        });
    }

    private void handlePackageDataEvent(PackageDataEvent packageDataEvent) {
        Object ctl = packageDataEvent.getSource();
        //解决匹配方式下拉框默认全部值

        if (ctl instanceof ComboEdit && "matchtype".equals(((ComboEdit) ctl).getKey())) {
            packageDataEvent.setComboList(getComboItemsForComboEdit(packageDataEvent));
        }

        if (ctl instanceof ComboEdit ) {
            String cacheId = ((ComboEdit) ctl).getKey();
            if ("matchtype".equals(cacheId)) {
                packageDataEvent.setComboList(getComboItemsForComboEdit(packageDataEvent));
            }
        }
    }
    /**
     * 获取匹配方式下拉框值，根据salarystandard是否有值，来返回不同的下拉框值
     */
    private List<Object> getComboItemsForComboEdit(PackageDataEvent packageDataEvent) {
        // A row with a standard offers all three match types. A row without one offers only the
        // no-match option, which matches the locks that keep strategy and excess control closed
        // until a standard exists.
        int rowIndex = packageDataEvent.getRowIndex();
        DynamicObjectCollection entryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        DynamicObject dynamicObject = entryentity.get(rowIndex);
        if (null != dynamicObject.get("salarystandard")) {
            return Arrays.asList(
                    new ComboItem(new LocaleString(StdScmMatchTypeEnum.STANDARD_DATA_MATCH.getI18nName().loadKDString()), StdScmMatchTypeEnum.STANDARD_DATA_MATCH.getCode()),
                    new ComboItem(new LocaleString(StdScmMatchTypeEnum.CONTRAST_PROP_MATCH.getI18nName().loadKDString()), StdScmMatchTypeEnum.CONTRAST_PROP_MATCH.getCode()),
                    new ComboItem(new LocaleString(StdScmMatchTypeEnum.SEL_GRADE_RANK_NO_MATCH.getI18nName().loadKDString()), StdScmMatchTypeEnum.SEL_GRADE_RANK_NO_MATCH.getCode()));
        } else {
            return Collections.singletonList(
                    new ComboItem(new LocaleString(StdScmMatchTypeEnum.SEL_GRADE_RANK_NO_MATCH.getI18nName().loadKDString()), StdScmMatchTypeEnum.SEL_GRADE_RANK_NO_MATCH.getCode()));
        }
    }
    private void lockEntryEntity() {
        // The entry toolbar is visible and `plansetting` is enabled only when the header holds at
        // least one structure. Rows are derived from structures, so neither is useful without one.
        MulBasedataDynamicObjectCollection salaystructures = (MulBasedataDynamicObjectCollection) this.getModel().getDataEntity().get("salaystructure");
        Boolean isEnable = CollectionUtils.isEmpty(salaystructures) ? Boolean.FALSE:Boolean.TRUE;
        this.getView().setVisible(isEnable, new String[]{"advcontoolbarap"});
        this.getView().setEnable(isEnable, new String[]{"plansetting"});
    }
    /**
     * <pre>
     *    薪资调整导入匹配逻辑
     *
     * </pre>
     *
     * @param stdTableIdList 标准薪酬表Id列表
     **/
    private void salaryAdjFileMatch(List<Long> stdTableIdList) {
        // Rows whose standard id is in the passed list are flagged "1" in the match column and
        // highlighted with the selection color. Rows with no standard are never flagged.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        List<Integer> rowColors = Lists.newArrayListWithExpectedSize(10);
        if(!SWCListUtils.isEmpty(entryEntity)){
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject obj = entryEntity.get(i);
                DynamicObject salarystandardDyobj = obj.getDynamicObject("salarystandard");
                if (!SWCObjectUtils.isEmpty(salarystandardDyobj)) {
                    if (new HashSet<>(stdTableIdList).contains(salarystandardDyobj.getLong("id"))) {
                        // 匹配项设置为“1”
                        this.getModel().setValue("salaryadjfilematch", MATCH_VALUE, i);

                        rowColors.add(i);
                    }
                }
            }
        }
        entryGrid.setRowBackcolor(TICK_ROW_BACKCOLOR, rowColors.stream().mapToInt(Integer::intValue).toArray());
    }
    private boolean isCountryChanged(long countryId, Map<HCDMErrInfoEnum, StringJoiner> errMsgMap, Set<Long> allSalStructIdSet, DynamicObject baseDataDy, HCDMErrInfoEnum hcdmErrInfoEnum, boolean refChanged) {
        // A null reference or id 0 is never reported. An id already in the set counts as changed
        // without calling the helper. Otherwise `CountryHelper.setErrMsgMap` decides and records
        // the message. Only changed ids are added to the set, so an unchanged id is checked again
        // on the next row that refers to it.
        long basedDataDyId = baseDataDy != null ? baseDataDy.getLong("id") : 0L;
        boolean countryChanged = basedDataDyId != 0L && (allSalStructIdSet.contains(basedDataDyId) || CountryHelper.setErrMsgMap(countryId, errMsgMap, baseDataDy, refChanged, hcdmErrInfoEnum));
        if (countryChanged) {
            allSalStructIdSet.add(basedDataDyId);
        }
        return countryChanged;
    }
    /**
     * 薪酬标准过滤
     */
    private List<QFilter> salarystandardFilter() {
        IEntryOperate entryOperate = this.getModel();
        DynamicObjectCollection collection = entryOperate.getEntryEntity("entryentity");
        List<QFilter> filters = new ArrayList<>();
        //获取薪酬标准字段值
        List<Long> itemIds = collection.stream().map(object -> object.getLong("salarystandard" + ".id")).collect(Collectors.toList());
        if (itemIds.size() != 0) {
            QFilter idFilter = new QFilter("id", "not in", itemIds);
            filters.add(idFilter);
        }
        //只能选择生效并且使用中的薪酬标准
        filters.add(new QFilter("enable", "=", "1"));
        filters.add(new QFilter("status", "=", "C"));
        Long orgId = this.getModel().getDataEntity().getLong("createorg.id");
        QFilter orgFilter = SWCPermissionServiceHelper.getBaseDataFilter("hcdm_salarystandard", orgId);
        if (orgFilter != null) {
            filters.add(orgFilter);
        }
        QFilter dataRuleForBdPropFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(
                this.getCheckRightAppId("0VO5EV13=I9W"), "hcdm_stdscm", "salarystandard");
        if (dataRuleForBdPropFilter != null) {
            filters.add(dataRuleForBdPropFilter);
        }
        return filters;
    }
    /**
     * 选择薪酬标准后，弹窗点击确定，添加分录行
     */
    private void newEntriesOperate(ListSelectedRowCollection rows) {
        if (rows == null || rows.size() == 0) {
            return;
        }
        // Each selected primary key must be a `Long`. Every key becomes one new row with only
        // `salarystandard` set, created in init mode and then shown by refreshing the grid.
        List<Long> fIds = rows.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        TableValueSetter values = new TableValueSetter(new String[0]);
        values.addField("salarystandard", new Object[0]);
        for (Long fId : fIds) {
            values.addRow(new Object[]{fId});
        }
        model.beginInit();
        model.batchCreateNewEntryRow("entryentity", values);
        model.endInit();

        this.getView().updateView("entryentity");
    }

}
