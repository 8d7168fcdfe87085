/*
 * Base logic for the salary standard design edit page, shared by its concrete plugins. It reads
 * the header and entry rows of the form model (applied ranges, contrast properties, salary items,
 * grades, ranks, display settings) and turns them into DTO lists through EntityConverter. It opens
 * embedded or modal child forms and keeps them in step with a page-keyed cache. Before a child is
 * shown or after the main model changes, the model is snapshotted into SalaryStandardEntryData,
 * canEdit is set from getChildStatus, and the snapshot is stored with
 * SalaryStandardCacheHelper.putEntryData. Switching salary rank or salary count on or off rewrites
 * item rows, standard data, rank rows and display settings, and doCalc rebuilds the standard data
 * entry.
 */
package kd.swc.hcdm.formplugin.salarystandard;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.constants.history.HisPageEnum;
import kd.hr.hbp.common.util.DomainFactory;
import kd.sdk.swc.common.perm.HasPermIdResult;
import kd.sdk.swc.hcdm.common.dto.stdtab.AppliedRangeEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.ContrastPropEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.DisplayParamEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.DisplayParamPropEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryRankEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStandardBaseEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStandardEntryData;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStdDataEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStdItemEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.ViewControlParam;
import kd.sdk.swc.hcdm.common.enums.SalaryItemLabelEnum;
import kd.sdk.swc.hcdm.common.enums.SalaryStandardTypeEnum;
import kd.sdk.swc.hcdm.common.enums.StdItemUseRankRangeEnum;
import kd.swc.hcdm.business.domain.salarystandard.DisplayParamHelper;
import kd.swc.hcdm.business.domain.salarystandard.EntityConverter;
import kd.swc.hcdm.business.domain.salarystandard.SalaryStandardCacheHelper;
import kd.swc.hcdm.business.domain.salarystandard.SalaryStandardDrawLabelHelper;
import kd.swc.hcdm.business.domain.salarystandard.StdTabValSetHelper;
import kd.swc.hcdm.business.domain.salarystandard.calculate.SalaryStdCalculateHelper;
import kd.swc.hcdm.business.domain.salarystandard.helper.GradeRankHelper;
import kd.swc.hcdm.business.domain.salarystandard.helper.SalaryStandardPageInteractionHelper;
import kd.swc.hcdm.business.domain.salarystandard.helper.SalaryStdDataHelper;
import kd.swc.hcdm.business.domain.stdapplication.domain.stdtab.service.SalaryStdDomainService;
import kd.swc.hcdm.common.constants.HCDMConstants;
import kd.swc.hcdm.common.constants.SalaryStandardConstants;
import kd.swc.hcdm.common.entity.salarystandard.StdLabelBuildParam;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * description: 薪酬标准设计页面编辑页插件-公共方法
 */
public abstract class SalaryStandardBaseEdit extends SWCDataBaseEdit implements HCDMConstants, SalaryStandardConstants {

    protected static final String FLEX_LINE_COUNT = "countlineflex";
    protected static final String FLEX_LINE_RANK = "ranklineflex";
    protected static final String TEXT_RANGEID = "rangeid";
    protected static final Integer MILLISECOND_NOTIFICATION = 10000;
    protected static final String KEY_ICON_SPECIAL = "icon_special";
    protected static final String KEY_ICON_LIST = "icon_list";
    protected static final String PROJECT_TAB_FLEX = "flexpanelap21";
    protected static final String FREQUENCY = "frequency";
    /**
     * Action ids handed to CloseCallBack so the close handler can tell which child form returned;
     * showItemPropSetForm registers the item-property id only when it opens in an editable status.
     */
    protected static final String CLOSECALLBACK_ACTIONID_SETSALARYRANK = "closecallback_actionid_setsalaryrank";
    protected static final String CLOSECALLBACK_ACTIONID_SETSALARYGRADE = "closecallback_actionid_setsalarygrade";
    protected static final String CLOSECALLBACK_ACTIONID_SETITEMPROP = "closecallback_actionid_setitemprop";
    protected static final String SWC_HCDM_FORMPLUGIN = "swc-hcdm-formplugin";
    protected static final String NOGRADEAP = "nogradeap";
    protected static final String SHOWGRADEAP = "showgradeap";
    protected static final String AP_NORANK = "norankap";
    protected static final String AP_SHOWRANK = "showrankap";
    protected static final String FLEXPANE_SALARYCOUNT_SET = "flexpanelap8";
    protected static final String FLEX_SALARY_RANK_INFO = "salaryrankinfoflex";
    protected static final String IS_USE_SALARY_RANK = "isusesalaryrank";
    protected static final String AP_SALARY_COUNT = "pointap";

    /**
     * Controls hidden together when the standard type is BROADBAND; setVisibleInfoByType also
     * calls updateView on each of them so the client redraws them.
     */
    protected static final String[] BROAD_BAND_HIDDEN = {IS_USE_SALARY_RANK, FLEX_SALARY_RANK_INFO, FLEX_LINE_RANK, AP_SALARY_COUNT};
    /**
     * Immutable lookup from a form id to a fixed code string; built once when the class loads and
     * cannot be changed at runtime.
     */
    protected static final Map<String, String> appliedRangeIdMap = ImmutableMap.<String, String>builder()
            .put("hbjm_jobscmhr", "1310")
            .put("hbjm_jobseqhr", "1010")
            .put("hbjm_jobfamilyhr", "1020")
            .put("hbjm_jobclasshr", "1030")
            .put("hbjm_jobhr", "1040")
            .put("haos_adminorghrf7", "1070")
            .build();

    protected List<AppliedRangeEntity> getAppiledRangeEntites() {
        // getDataEntity(true) loads the full entity including its entry collections, so the
        // appliedrange collection is populated; the header id ties each converted range to this
        // standard.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        return EntityConverter.dynamicObjToAppliedRangeEntity(
                dataEntity.getDynamicObjectCollection("appliedrange"), dataEntity.getLong("id"));
    }

    protected List<Long> getAllContrastpsIds() {
        // Keeps the row order of the contrastps entry; a config id that appears on two rows
        // appears twice in the result.
        List<ContrastPropEntity> cols = this.getContrastpsEntryList();
        return cols.stream()
                .map(ContrastPropEntity::getPropConfigId)
                .collect(Collectors.toList());
    }

    protected List<ContrastPropEntity> getContrastpsEntryList() {
        return EntityConverter.dynamicObjToContrastPropEntity(this.getModel().getEntryEntity("contrastps"));
    }

    protected List<SalaryStdItemEntity> getAllItemEntityList(HasPermIdResult stdItemF7PermIds) {
        // The permission result is passed straight to the converter along with the header id;
        // showItemPropSetForm passes null here.
        return EntityConverter.dynamicObjToSalaryStdItemEntity(this.getModel().getEntryEntity("salarystditem"),
                this.getModel().getDataEntity().getLong("id"), stdItemF7PermIds);
    }

    protected List<SalaryStdItemEntity> getStandardItemEntityList(HasPermIdResult stdItemF7PermIds) {
        // Keeps only items whose label is STANDARD; drawAllItemLabel draws these and
        // updateBaseSummary counts them.
        return getAllItemEntityList(stdItemF7PermIds).stream()
                .filter(entity -> SalaryItemLabelEnum.STANDARD == entity.getItemLabel())
                .collect(Collectors.toList());
    }

    protected List<SalaryRankEntity> getAllRankFromModel() {
        // Uses 0L as the owner id, unlike getAllRankEntityList which uses the header id; the type
        // comes from the header "type" field.
        return EntityConverter.dynamicObjToSalaryRankEntity(this.getModel().getEntryEntity("rankentry"),
                0L, SalaryStandardTypeEnum.getFromCode((String) this.getModel().getValue("type")));
    }

    protected ListShowParameter getF7(String billFormId, Object[] pkIds, List<QFilter> filters) {
        // Builds a multi-select list F7 with the given rows preselected. Caller filters are
        // appended first (null is allowed and adds nothing), then enable = 1 and status = C are
        // always added, so every list shown by this helper is limited to enabled rows with status
        // C.
        ListShowParameter showParameter = ShowFormHelper.createShowListForm(billFormId, true);
        showParameter.setSelectedRows(pkIds);
        showParameter.setMultiSelect(true);
        ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
        List<QFilter> qFilters = listFilterParameter.getQFilters();
        if (filters != null) {
            qFilters.addAll(filters);
        }
        qFilters.add(new QFilter("enable", "=", "1"));
        qFilters.add(new QFilter("status", "=", "C"));
        // The filter list was changed in place on the object taken from the parameter, and the
        // object is set back so the parameter holds the added filters.
        showParameter.setListFilterParameter(listFilterParameter);
        return showParameter;
    }

    protected void openContrastSetGrid() {
        // Opens the contrast setting grid inside contrastsetflex. The snapshot is cached under
        // this page id before showForm, so the child can read it as it loads.
        FormShowParameter formShow = new FormShowParameter();
        OpenStyle openStyle1 = new OpenStyle();
        openStyle1.setTargetKey("contrastsetflex");
        openStyle1.setShowType(ShowType.InContainer);
        formShow.setOpenStyle(openStyle1);
        formShow.setFormId("hcdm_contrastsetgridview");
        formShow.setParentPageId(this.getView().getPageId());

        formShow.setCustomParam("main_page", this.getView().getPageId());
        // 将模型数据缓存，供子页面使用
        SalaryStandardEntryData entryData = EntityConverter.fetchEntityFromModel(this.getModel().getDataEntity(true));
        //这里只能是表格视图
        entryData.getDisplayParam().setDisplayGradeStyle(1);
        // canEdit becomes 0 when the page is in VIEW status (see getChildStatus) and 1 otherwise.
        entryData.getViewControlParam().setCanEdit(OperationStatus.VIEW.equals(getChildStatus(getView())) ? 0 : 1);
        SalaryStandardCacheHelper.putEntryData(this.getView().getPageId(), entryData);
        this.getView().showForm(formShow);
        // 将生成的pageId放入本页面缓存中
        this.getView().getPageCache().put("contrastsetgridview_page_id", formShow.getPageId());
    }

    /**
     * 比较页签对比关系标签展示
     */
    protected void drawContrastRelationLabel() {
        // Builds one label per contrast property row, draws them into contrastpsflex, and disables
        // labelap13 while the page is read-only.
        List<StdLabelBuildParam> labelParmList = SalaryStandardDrawLabelHelper.buildContrastpsLabelGenParm(getContrastpsEntryList());
        SalaryStandardDrawLabelHelper.drawLabel(this.getView(), "contrastpsflex", labelParmList);
        OperationStatus status = getChildStatus(getView());
        this.getView().setEnable(!OperationStatus.VIEW.equals(status), "labelap13");
    }

    protected void drawAllItemLabel(HasPermIdResult stdItemF7PermIds) {
        // Only STANDARD-labelled items are drawn into salaryitemflex.
        List<StdLabelBuildParam> labelParmList = SalaryStandardDrawLabelHelper.buildItemLabelGenParm(this.getStandardItemEntityList(stdItemF7PermIds));
        SalaryStandardDrawLabelHelper.drawLabel(this.getView(), "salaryitemflex", labelParmList);
    }

    protected void doUpdateEntryEntityByPosition(DisplayParamPropEntity propEntity, IFormView mainPage) {
        // A null property entity does nothing. Otherwise the matching displayset row of the main
        // page is updated and the main page snapshot is re-cached under its page id, so the cache
        // reflects the new value.
        if (null == propEntity) {
            return;
        }
        IDataModel model = mainPage.getModel();
        updateEntryEntityByPosition(propEntity.getPropertyName(), propEntity.getPropertyValue(), mainPage);
        //缓存当前表格数据
        SalaryStandardEntryData entryData = EntityConverter.fetchEntityFromModel(model.getDataEntity(true));
        entryData.getViewControlParam()
                .setCanEdit(OperationStatus.VIEW.equals(getChildStatus(mainPage)) ? 0 : 1);
        SalaryStandardCacheHelper.putEntryData(mainPage.getPageId(), entryData);
    }

    protected void updateSettingForm(DisplayParamEntity displayParam, IFormView mainPage) {
        // Rebuilds the main page displayset rows first, so the snapshot taken next includes them.
        // The snapshot gets grade style 1 and a new ViewControlParam from mainPage's status, but
        // is cached under this plugin's own page id rather than mainPage's.
        initEntityInfo(displayParam, mainPage);
        IDataModel model = mainPage.getModel();
        SalaryStandardEntryData entryData = EntityConverter.fetchEntityFromModel(model.getDataEntity(true));
        entryData.getDisplayParam().setDisplayGradeStyle(1);
        ViewControlParam viewControlParam = new ViewControlParam();
        viewControlParam.setCanEdit(OperationStatus.VIEW.equals(getChildStatus(mainPage)) ? 0 : 1);
        entryData.buildViewControlParam(viewControlParam);
        SalaryStandardCacheHelper.putEntryData(this.getView().getPageId(), entryData);

    }

    protected void initEntityInfo(DisplayParamEntity displayParam, IFormView mainPage) {
        // Deletes every displayset row of the main page and recreates them in one batch from the
        // display parameter. Afterwards the changed flag is cleared on this plugin's own model, so
        // the rebuild is not counted as an edit there.
        TableValueSetter setter = StdTabValSetHelper.getDisplayParamTableValueSetter(displayParam, "temp");
        AbstractFormDataModel model = (AbstractFormDataModel) mainPage.getModel();
        model.deleteEntryData("displayset");
        model.batchCreateNewEntryRow("displayset", setter);
        this.getModel().setDataChanged(false);
    }

    /**
     * 根据薪酬标准模型数据计算金额币别单位
     */
    protected void setMonetaryCurUnit() {
        // Converts the header to a base entity and writes the unit string generated from it into
        // monetarycurunit.
        SalaryStandardBaseEntity stdEntity = EntityConverter.dynamicObjToSalaryStdEntity(this.getModel().getDataEntity());
        String displayMoneyaryUnit = EntityConverter.generateMoneyaryUnitStr(stdEntity);
        this.getModel().setValue("monetarycurunit", displayMoneyaryUnit);
    }

    protected void hiddenAreaWithLab(String areaName) {
        // Hides both the control and its caption control named with a "_lab" suffix; for example
        // "country" hides country and country_lab.
        this.getView().setVisible(Boolean.FALSE, new String[]{areaName});
        this.getView().setVisible(Boolean.FALSE, new String[]{areaName + "_lab"});
    }

    protected void updateEntryEntityByPosition(String position, int newValue, IFormView mainPage) {
        // Sets the value on the first displayset row whose displayproperty equals position, then
        // stops; if no row matches nothing changes. The value is written directly to the row
        // object and no view refresh is done here.
        IDataModel model = mainPage.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("displayset");
        for (DynamicObject object : entryEntity) {
            if (StringUtils.equals(position, object.getString("displayproperty"))) {
                object.set("displaypropertyval", newValue);
                break;
            }
        }
    }

    /**
     * 打开设置picker
     */
    protected void openSalaryStandardSettingGrid() {
        // Opens the standard setting form inside PROJECT_TAB_FLEX and passes the header type as a
        // custom param. The current data is cached before showForm so the child finds it. The
        // child page id is then stored in the page cache under the form id, and saveChanges
        // persists it.
        FormShowParameter formShow = new FormShowParameter();
        OpenStyle openStyle = new OpenStyle();
        openStyle.setTargetKey(PROJECT_TAB_FLEX);
        openStyle.setShowType(ShowType.InContainer);
        formShow.setOpenStyle(openStyle);
        formShow.setFormId("hcdm_standardsettingform");
        formShow.setParentFormId("hcdm_salarystandard");

        formShow.setCustomParam("salary_std_type_to_tips", this.getModel().getDataEntity().getString("type"));

        //将当前编辑界面数据放入缓存
        cacheEntryData(getView());
        getView().showForm(formShow);
        getPageCache().put("hcdm_standardsettingform", formShow.getPageId());
        getPageCache().saveChanges();
    }

    protected void cacheEntryData(IFormView mainPage) {
        // Snapshots mainPage's full model, sets canEdit from its status and caches it under
        // mainPage's page id, which is where child pages look it up.
        IDataModel model = mainPage.getModel();
        SalaryStandardEntryData entryData = EntityConverter.fetchEntityFromModel(model.getDataEntity(true));
        entryData.getViewControlParam()
                .setCanEdit(OperationStatus.VIEW.equals(getChildStatus(mainPage)) ? 0 : 1);
        SalaryStandardCacheHelper.putEntryData(mainPage.getPageId(), entryData);
    }

    protected void setDisableCountryFrequency() {
        // Locks the number, country and frequency fields together.
        this.getView().setEnable(Boolean.FALSE, new String[]{"number", "country", FREQUENCY});
    }

    /**
     * 是否是变更后的新业务页面
     */
    protected boolean isChangePage(IFormView mainPageView) {
        // True only when the hisPage custom param of the given view equals the change-page value
        // of HisPageEnum.CHANGE_PAGE.
        return HisPageEnum.CHANGE_PAGE.getPage().equals(mainPageView.getFormShowParameter().getCustomParam("hisPage"));
    }

    /**
     * 执行计算，并更新页面的数据集数据
     *
     * @param mainPage 主页面
     */
    public void doCalc(IFormView mainPage) {
        // Works on a snapshot of the main page model. Invalid data rows are removed, the engine
        // fills or changes the data entities in the snapshot, per-item strings are built, the
        // snapshot is cached, and finally the model's data entry is replaced. Each step reads the
        // result of the step before it.
        AbstractFormDataModel model = (AbstractFormDataModel) mainPage.getModel();
        //从模型中获取数据集实体用于计算
        SalaryStandardEntryData stdData = EntityConverter.fetchEntityFromModel(model.getDataEntity(true));

        // Drops invalid standard data rows from the snapshot, checked against its item, grade and
        // rank lists, so the engine only sees rows that still fit the current setup.
        SalaryStdDataHelper.removeErrorData(stdData.getStdDataEntities(),
                stdData.getItemEntities(),
                stdData.getGradeEntities(),
                stdData.getRankEntities());

        stdData.getViewControlParam().
                setCanEdit(OperationStatus.VIEW.equals(getChildStatus(mainPage)) ? 0 : 1);
        // 调用计算引擎进行数据计算，新增或修改数据集明细实体
        Map<String, Object> params = new HashMap<>(1);
        params.put("isNeedCalcFixedRation", true);
        SalaryStdCalculateHelper.calculate(mainPage, stdData, params);

        // calculate changes stdData in place, so this list is read only after it returns.
        List<SalaryStdDataEntity> stdDataEntities = stdData.getStdDataEntities();
        SalaryStdDomainService service = DomainFactory.getInstance(SalaryStdDomainService.class);

        //按薪酬项目生成标准数据字符串
        LinkedHashMap<Long, String> itemLevelStdDataStr = service.getItemLevelStdDataStr(stdDataEntities,
                service.parseGradeRankSeqMap(stdData.getStdBaseEntity().getGradeRankSeqMapEntity().getDbValue()));
        //构建标准数据字符串
        stdData.buildStdDataStrs(itemLevelStdDataStr);
        //缓存标准数据
        SalaryStandardCacheHelper.putEntryData(mainPage.getPageId(), stdData);
        // 更新数据集数据
        SalaryStandardPageInteractionHelper.deleteAndInsertSalaryStdDataEnt(mainPage, stdDataEntities, model.getDataEntity().getString("graderankseqmap"));

    }

    /**
     * 获取全部标准薪档id
     */
    protected List<Long> getAllSelectRankIds() {
        // Returns rank ids from rankentry rows whose rank.type is "STANDARD", in row order; other
        // rank types are left out.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("rankentry");
        return entryEntity.stream()
                .filter(rankDy -> "STANDARD".equals(rankDy.getString("rank.type")))
                .map(rankDy -> rankDy.getLong("rank.id"))
                .collect(Collectors.toCollection(() -> new ArrayList<>(10)));
    }

    /**
     * 获取全部薪档信息
     */
    protected List<SalaryRankEntity> getAllRankEntityList() {
        // Unlike getAllRankFromModel, this passes the header id as the owner id and reads the type
        // from the data entity.
        SalaryStandardTypeEnum type = SalaryStandardTypeEnum.getFromCode(this.getModel().getDataEntity().getString("type"));
        return EntityConverter.dynamicObjToSalaryRankEntity(this.getModel().getEntryEntity("rankentry"),
                this.getModel().getDataEntity().getLong("id"), type);
    }

    /**
     * 获取全部薪等id
     */
    protected List<Long> getAllSelectGradeIds() {
        // Every non-null gradeentry row gives its grade.id, in row order; duplicates are kept.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("gradeentry");
        return entryEntity.stream()
                .filter(Objects::nonNull)
                .map(gradeDy -> gradeDy.getLong("grade.id"))
                .collect(Collectors.toCollection(() -> new ArrayList<>(10)));
    }

    /**
     * 获取全部薪酬项目标准项id
     */
    protected List<Long> getAllSelectItemIds() {
        // Only rows whose salaryitem.type equals the STANDARD code are kept.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("salarystditem");
        return entryEntity.stream()
                .filter(itemDy -> SalaryItemLabelEnum.STANDARD.getCode().equals(itemDy.getString("salaryitem.type")))
                .map(rankDy -> rankDy.getLong("salaryitem.id"))
                .collect(Collectors.toCollection(() -> new ArrayList<>(10)));
    }


    protected void showItemPropSetForm(OperationStatus status) {
        // Opens the item property form as a modal. Ranks and all items (not filtered by
        // permission, since null is passed) are sent as JSON strings; the header type and flags
        // are sent as they are; country and org ids are sent as strings.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setStatus(status);

        List<SalaryRankEntity> allSelectRankInfos = getAllRankEntityList();
        fsp.setCustomParam("allSelectRankInfo", JSON.toJSONString(allSelectRankInfos));

        List<SalaryStdItemEntity> allItemEntityList = getAllItemEntityList(null);
        fsp.setCustomParam("allSelectItemInfo", JSON.toJSONString(allItemEntityList));

        DynamicObject dataEntity = this.getModel().getDataEntity();
        String stdType = dataEntity.getString("type");
        boolean isUseSalaryCount = dataEntity.getBoolean("isusesalarycount");
        boolean isUseSalaryRank = dataEntity.getBoolean("isusesalaryrank");
        long countryId = dataEntity.getLong("country.id");
        long orgId = dataEntity.getLong("createorg.id");

        fsp.setCustomParam("stdType", stdType);
        fsp.setCustomParam("isUseSalaryCount", isUseSalaryCount);
        fsp.setCustomParam("isUseSalaryRank", isUseSalaryRank);
        fsp.setCustomParam("countryid", String.valueOf(countryId));
        fsp.setCustomParam("orgid", String.valueOf(orgId));

        fsp.setFormId("hcdm_stditemprop");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // In VIEW status no close callback is registered, so closing the form starts no action on
        // this page.
        if (!OperationStatus.VIEW.equals(status)) {
            fsp.setCloseCallBack(
                    new CloseCallBack(this, CLOSECALLBACK_ACTIONID_SETITEMPROP));
        }
        this.getView().showForm(fsp);
    }


    protected List<Long> getItemIdFromEntity(List<SalaryStdItemEntity> allItemEntityList) {
        // A null list returns an empty list and null elements are skipped; ids keep list order and
        // can repeat.
        List<Long> itemIds = new ArrayList<>(10);
        if (null != allItemEntityList) {
            for (SalaryStdItemEntity itemEntity : allItemEntityList) {
                if (itemEntity != null) {
                    itemIds.add(itemEntity.getSalaryItemId());
                }
            }
        }
        return itemIds;
    }

    /**
     * 获取设置界面的状态，查看或编辑
     */
    public static OperationStatus getChildStatus(IFormView mainView) {
        // Treats the page as read-only (VIEW) when its status is VIEW or its bill status is SUBMIT
        // or AUDIT; for a BillShowParameter, a "view" pageStatus in the page cache also counts. In
        // any other case it returns the parameter's own status. Example: status EDIT with bill
        // status AUDIT returns VIEW.
        FormShowParameter formShowParameter = mainView.getFormShowParameter();
        if (formShowParameter instanceof BaseShowParameter) {
            BaseShowParameter baseParameter = (BaseShowParameter) formShowParameter;
            OperationStatus status = baseParameter.getStatus();
            BillOperationStatus billStatus = baseParameter.getBillStatus();
            if (OperationStatus.VIEW.equals(status) || BillOperationStatus.SUBMIT.equals(billStatus) || BillOperationStatus.AUDIT.equals(billStatus)) {
                return OperationStatus.VIEW;
            }
        } else if (formShowParameter instanceof BillShowParameter) {
            BillShowParameter showParameter = (BillShowParameter) formShowParameter;
            OperationStatus status = showParameter.getStatus();
            BillOperationStatus billStatus = showParameter.getBillStatus();
            String pageStatus = mainView.getPageCache().get("pageStatus");
            if (OperationStatus.VIEW.equals(status) || BillOperationStatus.SUBMIT.equals(billStatus) || BillOperationStatus.AUDIT.equals(billStatus) || "view".equals(pageStatus)) {
                return OperationStatus.VIEW;
            }
        }
        return formShowParameter.getStatus();
    }

    protected void initSettingFormByFormId() {
        // Opens the standard grid view in PROJECT_TAB_FLEX. Both the main_page param and the cache
        // key are this view's parent page id, so the grid is registered against the parent page,
        // not this one.
        FormShowParameter formShow = new FormShowParameter();
        OpenStyle openStyle = formShow.getOpenStyle();
        openStyle.setTargetKey(PROJECT_TAB_FLEX);
        openStyle.setShowType(ShowType.InContainer);
        formShow.setFormId("hcdm_salarystdgridview");
        formShow.setCustomParam("main_page", this.getView().getFormShowParameter().getParentPageId());
        this.getView().showForm(formShow);
        SalaryStandardCacheHelper.putStdGridPageId(this.getView().getFormShowParameter().getParentPageId(), formShow.getPageId());
    }

    /**
     * 打开薪点图表页面
     */
    protected void openGraphPage() {
        // Embeds the salary count chart form in contrastgridflex, with this page as parent.
        FormShowParameter formShow = new FormShowParameter();
        OpenStyle openStyle = new OpenStyle();
        openStyle.setTargetKey("contrastgridflex");
        openStyle.setShowType(ShowType.InContainer);
        formShow.setOpenStyle(openStyle);
        formShow.setFormId("hcdm_salarycountchar");
        formShow.setParentPageId(this.getView().getPageId());

        this.getView().showForm(formShow);
    }

    /**
     * 在 contrastgridflex1 中打开对比查询页面
     */
    protected void openGridQueryPage() {
        // contrastgridflex1 is made visible before the query view is placed in it; main_page lets
        // the child find this page.
        this.getView().setVisible(Boolean.TRUE, new String[]{"contrastgridflex1"});
        FormShowParameter formShow = new FormShowParameter();
        OpenStyle openStyle = new OpenStyle();
        openStyle.setTargetKey("contrastgridflex1");
        openStyle.setShowType(ShowType.InContainer);
        formShow.setOpenStyle(openStyle);
        formShow.setFormId("hcdm_contrastqueryview");
        formShow.setParentPageId(this.getView().getPageId());
        formShow.setCustomParam("main_page", this.getView().getPageId());

        this.getView().showForm(formShow);
    }

    /**
     * 隐藏 contrastgridflex1，在 contrastgridflex 中打开对比查询页面
     */
    protected void openContrastGridQueryView() {
        // The reverse of openGridQueryPage: it hides contrastgridflex1 and opens the same query
        // form in contrastgridflex.
        this.getView().setVisible(Boolean.FALSE, new String[]{"contrastgridflex1"});
        FormShowParameter formShow = new FormShowParameter();
        OpenStyle openStyle = new OpenStyle();
        openStyle.setTargetKey("contrastgridflex");
        openStyle.setShowType(ShowType.InContainer);
        formShow.setOpenStyle(openStyle);
        formShow.setFormId("hcdm_contrastqueryview");
        formShow.setParentPageId(this.getView().getPageId());
        formShow.setCustomParam("main_page", this.getView().getPageId());

        this.getView().showForm(formShow);
    }

    /**
     * 获取当前界面焦点行索引
     *
     * @param entityName 分录标识
     * @return 焦点行索引
     */
    protected int getFocusRow(String entityName) {
        // The focus row comes from the grid state the client reports through IClientViewProxy, not
        // from the data model.
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        AbstractGrid.GridState entryState = proxy.getEntryState(entityName);
        return entryState.getFocusRow();
    }

    public void updateCalcType(String calcType, IFormView mainPage) {
        // Sets calcmethod on the main page and re-caches its snapshot so child pages see the new
        // calculation type.
        IDataModel model = mainPage.getModel();
        model.setValue("calcmethod", calcType);
        //缓存当前表格数据
        SalaryStandardEntryData entryData = EntityConverter.fetchEntityFromModel(model.getDataEntity(true));
        entryData.getViewControlParam()
                .setCanEdit(OperationStatus.VIEW.equals(getChildStatus(mainPage)) ? 0 : 1);
        SalaryStandardCacheHelper.putEntryData(mainPage.getPageId(), entryData);
    }

    protected void setGradeCountInfo() {
        // salarygradecount is written only when there is at least one grade row. With none, the
        // field keeps its old value and only the visibility changes: nogradeap is shown and
        // showgradeap hidden.
        DynamicObjectCollection salaryGrade = this.getModel().getEntryEntity("gradeentry");
        int size = salaryGrade.size();
        if (size > 0) {
            this.getModel().setValue("salarygradecount", size);
            this.getView().setVisible(Boolean.TRUE, new String[]{SHOWGRADEAP});
            this.getView().setVisible(Boolean.FALSE, new String[]{NOGRADEAP});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{SHOWGRADEAP});
            this.getView().setVisible(Boolean.TRUE, new String[]{NOGRADEAP});
        }
    }

    protected void updateBaseSummary(HasPermIdResult stdItemF7PermIds) {
        // Two localized templates: the three-count one is used when salary rank is on, the
        // two-count one otherwise.
        String format = ResManager.loadKDString("共%1$s个定调薪项目、%2$s薪等、%3$s薪档。",
                "SalaryStandardDesignEdit_10",
                SWC_HCDM_FORMPLUGIN);
        String noRankformat = ResManager.loadKDString("共%1$s个定调薪项目、%2$s薪等。",
                "SalaryStandardDesignEdit_11",
                SWC_HCDM_FORMPLUGIN);

        // Grade and rank counts come from fields kept by setGradeCountInfo and setRankCountInfo,
        // so those should run first; the item count is worked out again here. Example: 3 items, 5
        // grades, 4 ranks with rank on fills the placeholders as 3, 5, 4; with rank off only 3 and
        // 5 are used.
        int gradeCount = (int) this.getModel().getValue("salarygradecount");
        int rankCount = (int) this.getModel().getValue("salaryrankcount");
        int itemCount = this.getStandardItemEntityList(stdItemF7PermIds).size();
        Boolean isUseSalaryRank = (Boolean) this.getModel().getValue(IS_USE_SALARY_RANK);
        String sum = String.format(noRankformat,
                itemCount, gradeCount);
        if (isUseSalaryRank) {
            sum = String.format(format,
                    itemCount, gradeCount, rankCount);
        }
        this.getModel().setValue("basesum", sum);
    }

    protected void setRankCountInfo() {
        // Counts only standard ranks, taken from the converted rankentry rows with
        // GradeRankHelper. As with grades, salaryrankcount is updated only when there is at least
        // one; otherwise only showrankap and norankap switch.
        List<SalaryRankEntity> salaryRankEntities = EntityConverter.dynamicObjToSalaryRankEntity(this.getModel().getEntryEntity("rankentry"),
                0L, SalaryStandardTypeEnum.getFromCode((String) this.getModel().getValue("type")));
        List<SalaryRankEntity> standardRanks = GradeRankHelper.fetchStandardRank(salaryRankEntities);
        boolean userSetRank = standardRanks != null && standardRanks.size() > 0;
        if (userSetRank) {
            int size = standardRanks.size();
            this.getModel().setValue("salaryrankcount", size);
            this.getView().setVisible(Boolean.TRUE, new String[]{AP_SHOWRANK});
            this.getView().setVisible(Boolean.FALSE, new String[]{AP_NORANK});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{AP_SHOWRANK});
            this.getView().setVisible(Boolean.TRUE, new String[]{AP_NORANK});
        }
    }

    protected void setVisibleInfoByType(SalaryStandardTypeEnum typeEnum) {
        // Shows the BROAD_BAND_HIDDEN controls for every type except BROADBAND.
        Boolean visible = !(typeEnum == SalaryStandardTypeEnum.BROADBAND);
        this.getView().setVisible(visible, BROAD_BAND_HIDDEN);
        for (String view : BROAD_BAND_HIDDEN) {
            this.getView().updateView(view);
        }
        // For SALARYCOUNT the rank info panel then follows the isusesalaryrank flag, overriding
        // the visibility just set.
        if (typeEnum == SalaryStandardTypeEnum.SALARYCOUNT) {
            // 还需要额外控制是否使用薪档
            this.getView().setVisible((Boolean) getModel().getValue(IS_USE_SALARY_RANK), new String[]{FLEX_SALARY_RANK_INFO});
        }

    }

    protected void isUseSalaryRank(boolean isInit, HasPermIdResult stdItemF7PermIds) {
        // A null flag is treated as off. On init, only visibility, the display parameter and the
        // must-input marker are set; item, rank and data rows are changed only when the user
        // toggles the flag.
        Boolean isUseSalaryRank = (Boolean) this.getModel().getValue(IS_USE_SALARY_RANK);
        if (isUseSalaryRank != null && isUseSalaryRank) {
            setSalaryRankVisible(Boolean.TRUE);
            if (!isInit) {
                adjustOfUseRank(Boolean.TRUE);
            }
            updateSalaryRankDisplayParam(DisplayParamHelper.getCodeByVisible(true));
        } else {
            setSalaryRankVisible(Boolean.FALSE);
            if (!isInit) {
                adjustOfUseRank(Boolean.FALSE);
            }
            updateSalaryRankDisplayParam(DisplayParamHelper.getCodeByVisible(false));
        }
        setRankMustInput();
    }

    /**
     * 根据标准类型控制薪档必录标识的显示
     * */
    private void setRankMustInput() {
        // Shows or hides the rankmustinput marker depending on what GradeRankHelper returns for
        // the standard's type.
        SalaryStandardBaseEntity baseEntity = EntityConverter.dynamicObjToSalaryStdEntity(this.getModel().getDataEntity());
        boolean rankMustInput = GradeRankHelper.checkRankMustInputByType(baseEntity.getType());
        this.getView().setVisible(rankMustInput,"rankmustinput");

    }

    /**
     * 是否使用薪档部分隐藏显示
     *
     * @param isUseSalaryRank 是否使用薪档
     */
    private void setSalaryRankVisible(Boolean isUseSalaryRank) {
        // Shows or hides the rank count panel, rank info panel and rank line together.
        this.getView().setVisible(isUseSalaryRank,
                new String[]{
                        "salaryrankcountflex",
                        FLEX_SALARY_RANK_INFO,
                        FLEX_LINE_RANK
                });
    }


    /**
     * Sets every item row's userankrange to ALL or NO, and clears itemuserank when turning rank
     * off. When off, only special ranks are kept: data rows for the collected items that use other
     * ranks are deleted, then the other rank rows are deleted. Contrast ranges, views, the
     * grade-rank map and the rank count are then rebuilt from the rows that remain.
     */
    private void adjustOfUseRank(Boolean isUserRank) {
        List<Long> delDataItemIds = Lists.newArrayListWithExpectedSize(10);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("salarystditem");
        // The stored map is read before any rows change, so the deletion below works against the
        // old grade-rank sequence; it is rebuilt only near the end.
        String gradeRankSeqMapStr = this.getModel().getDataEntity().getString("graderankseqmap");

        String useRankRange = isUserRank ? StdItemUseRankRangeEnum.ALL.getCode() : StdItemUseRankRangeEnum.NO.getCode();
        entryEntity.forEach(object -> {
            object.set("userankrange", useRankRange);
            if (!isUserRank) {
                object.set("itemuserank", null);
            }
            delDataItemIds.add(object.getLong("salaryitem.id"));
        });

        this.getView().updateView("salarystditem");

        if (!isUserRank) {
            List<SalaryRankEntity> allRankEntity = getAllRankFromModel();
            List<SalaryRankEntity> salaryRankEntities = GradeRankHelper.fetchSpecialRank(allRankEntity);
            List<Long> retainRankIds = salaryRankEntities.stream()
                    .map(SalaryRankEntity::getRankId)
                    .collect(Collectors.toCollection(() -> Lists.newArrayListWithExpectedSize(10)));
            DynamicObjectCollection salaryStdDatas = this.getModel().getDataEntity(true).
                    getDynamicObjectCollection("salarystddata_a");
            SalaryStandardPageInteractionHelper.deleteStdUseRankData(salaryStdDatas, retainRankIds, delDataItemIds, gradeRankSeqMapStr);

            DynamicObjectCollection salaryRanks = this.getModel().getDataEntity(true).getDynamicObjectCollection("rankentry");
            SalaryStandardPageInteractionHelper.deleteRankEnt(salaryRanks, retainRankIds);
        }

        //重置对比范围数据
        int rankNum = EntityConverter.dynamicObjToSalaryRankEntity(this.getModel().getEntryEntity("rankentry"), 0L, null, true).size();
        int gradeNum = this.getModel().getEntryRowCount("gradeentry");
        SalaryStandardPageInteractionHelper.resetContrastRangeData(this.getModel(), rankNum, gradeNum);

        //更新视图
        this.getView().updateView("rankentry");
        this.getView().updateView("salarystddata_a");
        this.getView().updateView("contrastsumdata");

        //更新map
        SalaryStandardPageInteractionHelper.setGradeRankSeqMap((AbstractFormDataModel) this.getModel(), "rankentry", false);

        this.setRankCountInfo();
    }

    /**
     * 更新薪档展示参数
     *
     * @param code 展示参数值
     */
    private void updateSalaryRankDisplayParam(int code) {
        // Changes only the displaySalaryRankSort row, and only when the new code or the old value
        // is -1; otherwise the old value stays. Example: old 2, code -1 gives -1; old -1, code 1
        // gives 1; old 2, code 1 stays 2.
        DynamicObjectCollection coll = this.getModel().getDataEntity(true).getDynamicObjectCollection("displayset");
        for (DynamicObject obj : coll) {
            String displayProperty = obj.getString("displayproperty");
            if (!SWCStringUtils.equals("displaySalaryRankSort", displayProperty)) {
                continue;
            }
            int oldDisplaySalaryRankSortVal = obj.getInt("displaypropertyval");
            int updateVal = oldDisplaySalaryRankSortVal;
            if (code == -1 || oldDisplaySalaryRankSortVal == -1) {
                updateVal = code;
            }

            obj.set("displaypropertyval", updateVal);
            break;
        }
        this.getView().updateView("displayset");
    }

    protected void isUseSalaryCount(boolean isInit, HasPermIdResult stdItemF7PermIds) {
        // The default display code depends on both the salary count flag (as an int code) and the
        // standard type. Visibility is always applied; item rows and the display parameter are
        // changed only outside init.
        Boolean isUseSalaryCount = (Boolean) this.getModel().getValue("isusesalarycount");
        int isUseSalaryCountCode = EntityConverter.getCodeFromBooleanField(isUseSalaryCount);
        SalaryStandardTypeEnum typeEnum = SalaryStandardTypeEnum.getFromCode((String) this.getModel().getValue("type"));
        int defaultCode = DisplayParamHelper.getDefaultCodeOfOnlyScByUseSc(isUseSalaryCountCode, typeEnum);

        setSalaryCountVisible(isUseSalaryCount);
        if (!isInit) {
            adjustOfUseCount(isUseSalaryCount);
            updateSalaryCountDisplayParam(defaultCode);
        }
    }

    /**
     * 更新仅显示薪点展示参数
     *
     * @param code 展示参数值
     */
    private void updateSalaryCountDisplayParam(int code) {
        // Unlike the rank parameter, the displayOnlySalaryCount value is overwritten without
        // condition on the first matching row.
        DynamicObjectCollection coll = this.getModel().getDataEntity(true).getDynamicObjectCollection("displayset");
        for (DynamicObject obj : coll) {
            String displayProperty = obj.getString("displayproperty");
            if (SWCStringUtils.equals("displayOnlySalaryCount", displayProperty)) {
                obj.set("displaypropertyval", code);
                break;
            }
        }
        this.getView().updateView("displayset");
    }

    private void adjustOfUseCount(Boolean isUserCount) {
        // STANDARD items follow the header flag; every other item gets false, so non-standard
        // items never use salary count.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("salarystditem");
        entryEntity.forEach(object -> {
            if (SalaryItemLabelEnum.STANDARD.getCode().equals(object.getString("salaryitem.type"))) {
                object.set("itemisusesalarycount", isUserCount);
            } else {
                object.set("itemisusesalarycount", false);
            }
        });
        this.getView().updateView("salarystditem");
    }

    private void setSalaryCountVisible(Boolean isUseSalaryCount) {
        // Shows or hides the salary count setting panel, info panel and count line together.
        this.getView().setVisible(isUseSalaryCount,
                new String[]{
                        "salarysetcountflex",
                        "salarycountinfoflex",
                        FLEX_LINE_COUNT
                });
    }

    /**
     * These overrides only delegate to the superclass. getView is public, and beforeClosed adds no
     * behaviour of its own.
     */
    @Override
    protected IDataModel getModel() {
        return super.getModel();
    }

    @Override
    public IFormView getView() {
        return super.getView();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }
}
