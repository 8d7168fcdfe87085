/*
 * Builds a query page for a salary standard and shows its contrast data in one of three child
 * forms inside this page: a grid (hcdm_contrastgrid), a second grid (hcdm_salstdcontrastview) or a
 * chart (hcdm_salarystdgraph). Every step reads the standard's SalaryStandardEntryData from the
 * cache, keyed by the parent page id, so the parent must have stored it first. Query fields whose
 * keys start with "dqpdf" are added to the entity type, the layout and the controls, and their
 * selections are turned into a map from property id to selected ids that is passed to the child
 * form as JSON. The page cache key contrast_view_flag records which child is showing, so later
 * field changes refresh that same child. Display settings are written back into the parent's
 * "displayset" entry and into the cache.
 */
package kd.swc.hcdm.formplugin.salarystandard;

import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hcdm.common.dto.stdtab.ContrastPropEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.ContrastRowDataEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.DisplayParamEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.DisplayParamPropEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStandardBaseEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStandardEntryData;
import kd.sdk.swc.hcdm.common.enums.PreviewStyleEnum;
import kd.sdk.swc.hcdm.common.enums.SalaryStandardTypeEnum;
import kd.swc.hcdm.business.domain.salarystandard.ContrastGridQueryViewHelper;
import kd.swc.hcdm.business.domain.salarystandard.ContrastGridViewHelper;
import kd.swc.hcdm.business.domain.salarystandard.DisplayModePaintHelper;
import kd.swc.hcdm.business.domain.salarystandard.DisplayParamHelper;
import kd.swc.hcdm.business.domain.salarystandard.EntityConverter;
import kd.swc.hcdm.business.domain.salarystandard.FieldGenerator;
import kd.swc.hcdm.business.domain.salarystandard.SalaryStandardCacheHelper;
import kd.swc.hcdm.business.domain.salarystandard.SalaryStandardSerializationUtils;
import kd.swc.hcdm.business.domain.salarystandard.StdTabValSetHelper;
import kd.swc.hcdm.business.domain.salarystandard.grid.EntryParamContainerHelper;
import kd.swc.hcdm.common.constants.SalaryStandardConstants;
import kd.swc.hcdm.common.entity.salarystandard.ContrastDataQueryParam;
import kd.swc.hcdm.common.entity.salarystandard.DynamicCommonFieldIdGenerationParam;
import kd.swc.hcdm.common.entity.salarystandard.FieldEditGenerationParam;
import kd.swc.hcdm.common.entity.salarystandard.PreviewStyleEntity;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.dynamic.grid.EntryParamContainer;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Also acts as the F7 listener of every query field, so each selection list only offers values
 * found in the contrast rows.
 */
public final class ContrastGridQueryView extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Container id whose items are replaced by the generated query panel in
     * loadCustomControlMetas.
     */
    private static final String KEY_QUERYPANEL = "querypanel";

    /**
     * Key of the "show salary count only" checkbox; used as model property, control key and
     * display-parameter switch key.
     */
    private static final String KEY_DISPLAY_ONLYSALARYCOUNT = "show_salary_count";

    private static final String KEY_FILTER_CONDITION_PANEL = "filter_condition_panel";

    /**
     * Display-setting panel built with the horizontal flag true; FLEX_PANEL_AP_SHOW1 is built with
     * false.
     */
    private static final String FLEX_PANEL_AP_SHOW = "flexpanelap_show";

    private static final String FLEX_PANEL_AP_SHOW1 = "flexpanelap_show1";

    /**
     * Holds the PreviewStyleEnum value of the child now shown. refreshContrastGrid,
     * refreshContrastGrid2 and openSalaryStdGraph write it, and propertyChanged reads it. Until
     * one of them runs it is absent, and no refresh branch matches.
     */
    private static final String CACHEKEY_VIEWFLAG = "contrast_view_flag";

    /**
     * Runs the permission check on the parent view, not on this one, after the listeners are
     * attached.
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        this.addClickListeners(new String[]{"vectorap", "vectorapclick", "previewap", "previewapclick", "vectorap2",
                "vectorapclick2"});
        // Needs cached entry data and an existing BasedataEdit for every query-field key, or it
        // fails with a null dereference.
        addBeforeF7SelectListener();
        IFormView mainView = getView().getParentView();
        SWCPermissionServiceHelper.checkCancelDataAndFunctionRightWithException(mainView, true);
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs evt) {
        super.loadCustomControlMetas(evt);
        // The parent page id comes from the event's show parameter. Later lines call
        // getStdBaseEntity without a null check, so cached data is required here.
        SalaryStandardEntryData stdData = SalaryStandardCacheHelper.getEntryData(((FormShowParameter) evt.getSource()).getParentPageId(), false);

        // 动态加载查询面板
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber("hcdm_salarystdgraph",
                MetaCategory.Entity), MetaCategory.Entity);
        // The panel is generated against the runtime metadata of the chart entity
        // hcdm_salarystdgraph.
        FlexPanelAp panelAp = ContrastGridViewHelper.createQueryPanel(entityMetadata, stdData);
        // Only the generated panel's items are sent, under the existing querypanel id, so the
        // designed panel receives them as its content.
        Map<String, Object> mappanel = new HashMap<>();
        mappanel.put("id", KEY_QUERYPANEL);
        mappanel.put("items", panelAp.createControl().get("items"));
        evt.getItems().add(mappanel);

        // 显示设置动态加载
        DisplayModePaintHelper.toLoadCustomControlMetas(evt, FLEX_PANEL_AP_SHOW, true, stdData.getStdBaseEntity().getType());
        // The first call builds the horizontal-axis settings. This one builds the vertical-axis
        // settings and also includes the salary count checkbox entity.
        DisplayModePaintHelper.toLoadCustomControlMetas(evt, FLEX_PANEL_AP_SHOW1, false, stdData.getStdBaseEntity().getType(),
                DisplayModePaintHelper.getSalaryCountBoxEntity(SalaryStandardConstants.ONLY_SALARYCOUNT()));
    }

    @Override
    public void beforeBindData(EventObject evt) {

        String parentPageId = getView().getFormShowParameter().getParentPageId();
        SalaryStandardEntryData stdData = SalaryStandardCacheHelper.getEntryData(parentPageId, false);
        // 处理仅显示发薪计薪次数的可见性和默认值
        int defaultCode = DisplayParamHelper.getDefaultCodeOfOnlyScByUseSc(stdData.getStdBaseEntity().getIsUseSalaryCount(), getSalaryStandardType(stdData));
        // defaultCode is derived from whether the standard uses salary counts and from its type.
        // The same code sets both whether the checkbox is visible and its starting value.
        getView().setVisible(DisplayParamHelper.checkVisibleByCode(defaultCode), new String[]{KEY_DISPLAY_ONLYSALARYCOUNT});
        getModel().setValue(KEY_DISPLAY_ONLYSALARYCOUNT, DisplayParamHelper.getValueForBooleanAp(defaultCode));

        // 刷新显示设置动态面板
        ContrastGridQueryViewHelper.setDisplayFlexVisible(getView());
        // Repaints both display panels with the same horizontal/vertical flags used when they were
        // built. It then sets the default quadrant link and writes the display parameters back to
        // the parent so its defaults are filled in.
        DisplayModePaintHelper.toBindData(getView(), FLEX_PANEL_AP_SHOW, true, stdData.getStdBaseEntity().getType());
        DisplayModePaintHelper.toBindData(getView(), FLEX_PANEL_AP_SHOW1, false, stdData.getStdBaseEntity().getType());

        // 默认第二或者第四象限的链接
        DisplayModePaintHelper.trySetFromSecondOrFourthModel(getView(), stdData.getDisplayParam(), parentPageId, stdData.getStdBaseEntity().getType(),true);
        // 显示参数回写（回填默认值）
        this.writeBackDisplayParamPropEntity(stdData.getDisplayParam(), stdData);
    }

    @Override
    public void onGetControl(OnGetControlArgs evt) {
        super.onGetControl(evt);
        // 动态指定表件行KEY注册扩展控件FieldEdit
        String key = evt.getKey();
        // A blank key cannot be a dynamic control, so the framework's default handling is kept.
        if (StringUtils.isBlank(key)) {
            return;
        }

        // 快速查询区域，多基础资料创建
        if (key.startsWith("dqpdf")) {
            // Each query field becomes a multi-basedata edit for form hcdm_contrastqueryview. Its
            // key must match the property registered in getEntityType.
            FieldEdit mulBaseDataEdit = FieldGenerator.createMulBaseDataEdit(new FieldEditGenerationParam(key, "hcdm_contrastqueryview", getView()));
            evt.setControl(mulBaseDataEdit);
        }

        //仅显示发薪计薪次数
        if(key.equals(KEY_DISPLAY_ONLYSALARYCOUNT)){
            // 创建复选框控件
            DisplayModePaintHelper.createCheckBoxControl(evt, key, getView());
        }
    }

    /**
     * Passes null so getSalaryStandardType reads the entry data from the cache itself.
     */
    public void createNewData(BizDataEventArgs evt) {
        // 仅发薪计薪次数的默认值
        DisplayModePaintHelper.toCreateNewData(evt, this.getModel(), this.getSalaryStandardType(null));
    }

    /**
     * The original entity type is cloned and the dynamic properties are added to the clone, so the
     * shared original is never changed.
     */
    public void getEntityType(GetEntityTypeEventArgs evt) {
        // 重建主实体
        MainEntityType oldMainType = evt.getOriginalEntityType();
        // Needed for the clone result, because the catch rethrows and nothing is assigned on
        // failure.
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException e1) {
            throw new KDException(e1, new ErrorCode("LoadCustomControlMetasSample", e1.getMessage()));
        }

        SalaryStandardEntryData stdData = SalaryStandardCacheHelper.getEntryData(getView().getFormShowParameter().getParentPageId(), false);
        // Without cached data, setNewEntityType is never called and the form keeps its original
        // type with no dynamic fields.
        if (stdData == null) {
            return;
        }
        // 动态加载查询面板
        ContrastGridViewHelper.registerPropertyQueryPanel(stdData, newMainType);

        // 显示设置动态加载(横坐标)
        DisplayModePaintHelper.registerDynamicProps(newMainType, true, stdData.getStdBaseEntity().getType());

        // 显示设置动态加载（纵坐标）
        DisplayModePaintHelper.registerDynamicProps(newMainType, false, stdData.getStdBaseEntity().getType());
        // Query-panel properties and both display-setting property groups must all be registered
        // here. Otherwise model reads and writes of those keys find no property.
        evt.setNewEntityType(newMainType);
    }

    /**
     * Narrows the F7 list of a query field to ids that actually occur in the contrast rows, plus
     * any filters set when the data was imported.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
        // The filter list is changed in place, so every add below applies to the list that opens.
        List<QFilter> qFilters = listFilterParameter.getQFilters();

        String name = beforeF7SelectEvent.getProperty().getName();
        DynamicCommonFieldIdGenerationParam fieldIdGenerationParam = new DynamicCommonFieldIdGenerationParam();

        if (name.startsWith("dqpdf")) {
            // 以对照数据中已有的属性值组成过滤条件
            SalaryStandardEntryData entryData = SalaryStandardCacheHelper.getEntryData(getView().getParentView().getPageId(), false);
            List<ContrastRowDataEntity> contrastDataEntities = entryData.getContrastRowEntities();
            // Parsing the field key yields the property id as its name. A non-numeric name makes
            // Long.parseLong throw NumberFormatException.
            fieldIdGenerationParam.parse(name);
            Long propId = Long.parseLong(fieldIdGenerationParam.getName());
            // Collects every row's values for this property, with duplicates merged. Example: rows
            // holding [1,2] and [2,3] give {1,2,3}, so the filter becomes id in (1,2,3). If no row
            // has values the set stays empty.
            Set<Object> propValues = Sets.newHashSetWithExpectedSize(16);
            for (ContrastRowDataEntity row : contrastDataEntities) {
                List<Object> longs = (List) row.getStdPropValueMap().get(propId);
                if (CollectionUtils.isNotEmpty(longs)) {
                    propValues.addAll(longs);
                }
            }
            qFilters.add(new QFilter("id", "in", propValues));

            // 根据指定的过滤条件属性，获取引入创建时设置的过滤条件
            Map<Long, List<QFilter>> previewQFilterWithExt = ContrastGridViewHelper.getPreviewQFilterWithExt(
                    (List) entryData.getContrastPropEntities().stream().map(ContrastPropEntity::getPropConfigEntity).collect(Collectors.toList()), getView().getParentView());
            // Import-time filters are grouped by property id, and only this property's list is
            // appended.
            List<QFilter> previewQFilters = previewQFilterWithExt.get(propId);
            if(CollectionUtils.isNotEmpty(previewQFilters)) {
                qFilters.addAll(previewQFilters);
            }
        }
    }

    /**
     * Query values are collected on every change, including changes to the checkbox, so the
     * refreshed child always gets the full current selection.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        IDataEntityProperty property = evt.getProperty();
        String name = property.getName();
        Map<Long, List<Long>> propDataMap = fetchAllQueryPropValue();
        ContrastDataQueryParam param = new ContrastDataQueryParam();
        param.setPropValues(propDataMap);
        String pagePattern = getPageCache().get(CACHEKEY_VIEWFLAG);

        // 查询条件面板输入值变化
        if (name.startsWith("dqpdf")) {
            // A query-field change refreshes whichever child is recorded in the page cache.
            if (PreviewStyleEnum.PREVIEW.getValue().equals(pagePattern)) {
                // 刷新预览
                openSalaryStdGraph(param);
            } else if (PreviewStyleEnum.LIST.getValue().equals(pagePattern)) {
                // For a query field the new value is a collection whose text is not "true", so it
                // converts to 0. The key matches no case in updateDisplayParam, so the display
                // parameters are only written back and repainted.
                refreshContrastGrid(param, true, name, this.getBooleanValueToInt(evt.getChangeSet()[0].getNewValue()));
            } else if (PreviewStyleEnum.LISTSECOND.getValue().equals(pagePattern)) {
                refreshContrastGrid2(param, true, name, this.getBooleanValueToInt(evt.getChangeSet()[0].getNewValue()));
            }
            return;
        }

        // 其他属性变化
        switch (name) {
            // 仅发薪计薪次数
            case KEY_DISPLAY_ONLYSALARYCOUNT:
                // The checkbox only affects the two grids. With the chart showing, changing it
                // refreshes nothing.
                if (PreviewStyleEnum.LIST.getValue().equals(pagePattern)) {
                    this.refreshContrastGrid(param, true, name, this.getBooleanValueToInt(evt.getChangeSet()[0].getNewValue()));
                }
                if (PreviewStyleEnum.LISTSECOND.getValue().equals(pagePattern)) {
                    this.refreshContrastGrid2(param, true, name, this.getBooleanValueToInt(evt.getChangeSet()[0].getNewValue()));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Boolean.valueOf is true only for the text "true" in any letter case. Every other value
     * converts as false before DisplayParamHelper maps it to an int.
     */
    private int getBooleanValueToInt(Object newValue) {
        return DisplayParamHelper.displayParamBooleanValueToInt(Boolean.valueOf(newValue.toString()));
    }

    /**
     * Updates the display settings first so the grid is opened after the parent entry and cache
     * hold the new values. The grid is opened in container contrastgridflex, and only then is LIST
     * recorded.
     */
    private void refreshContrastGrid(ContrastDataQueryParam param, boolean isPropChange, String key, int value) {
        // 更新显示设置
        updateDisplayParam(isPropChange, key, value);

        // 刷新列表
        openGridPage(param, "contrastgridflex", "hcdm_contrastgrid");
        getPageCache().put(CACHEKEY_VIEWFLAG, PreviewStyleEnum.LIST.getValue());

    }
    /**
     * Same order as refreshContrastGrid. It uses the same container, so switching between the two
     * grids replaces the one shown.
     */
    private void refreshContrastGrid2(ContrastDataQueryParam param, boolean isPropChange, String key, int value) {
        updateDisplayParam(isPropChange, key, value);
        openGridPage(param, "contrastgridflex", "hcdm_salstdcontrastview");
        getPageCache().put(CACHEKEY_VIEWFLAG, PreviewStyleEnum.LISTSECOND.getValue());
    }

    /**
     * With isPropChange false, as from a button or afterBindData, the cached display parameters
     * are only repainted and nothing is written back.
     */
    private void updateDisplayParam(boolean isPropChange, String key, int value) {
        String parentPageId = getView().getFormShowParameter().getParentPageId();
        SalaryStandardEntryData entryData = SalaryStandardCacheHelper.getEntryData(parentPageId, false);
        DisplayParamEntity displayParam = entryData.getDisplayParam();
        if (isPropChange) {
            switch (key) {
                case KEY_DISPLAY_ONLYSALARYCOUNT:
                    displayParam.setDisplayOnlySalaryCount(value);
                    break;
                default:
                    break;
            }
            // 回写显示参数
            writeBackDisplayParamPropEntity(displayParam, entryData);
        }
        // Runs in both cases. It returns at once when the entry data holds no display parameters.
        paintDisplaySettingFlex(displayParam);
    }

    /**
     * Replaces the parent's whole "displayset" entry with rows built from displayParam, so old
     * rows never remain next to new ones.
     */
    private void writeBackDisplayParamPropEntity(DisplayParamEntity displayParam, SalaryStandardEntryData entryData) {
        String parentPageId = getView().getParentView().getPageId();
        if (displayParam != null) {
            // 显示参数回填至父页面分录，并更新缓存
            TableValueSetter setter = StdTabValSetHelper.getDisplayParamTableValueSetter(displayParam, "temp");
            AbstractFormDataModel model = (AbstractFormDataModel) getView().getParentView().getModel();
            model.deleteEntryData("displayset");
            model.batchCreateNewEntryRow("displayset", setter);
            // Clears the parent's changed flag so this programmatic rewrite is not treated as a
            // user edit.
            model.setDataChanged(false);
            // The rows are read back from the parent model and converted. The cached entry data is
            // then rebuilt from exactly what the entry now holds.
            List<DisplayParamPropEntity> displayParamPropEntities = EntityConverter.dynamicObjToDisplayParamPropEntity(model.getEntityEntity("displayset"));
            SalaryStandardCacheHelper.putEntryData(parentPageId, entryData.buildDisplayParamProp(displayParamPropEntities));
        }
    }

    /**
     * Returns one entry per "dqpdf" property, even when nothing is selected, holding the primary
     * keys of the selected rows. Example: a field whose parsed name is 1001 with selected rows 5
     * and 7 gives {1001=[5, 7]}.
     */
    public Map<Long, List<Long>> fetchAllQueryPropValue() {
        Map<Long, List<Long>> propDataMap = new HashMap<>();
        DynamicCommonFieldIdGenerationParam fieldIdGenerationParam = new DynamicCommonFieldIdGenerationParam();
        for (IDataEntityProperty tempProperty : getModel().getDataEntityType().getProperties()) {
            if (tempProperty.getName().startsWith("dqpdf")) {
                fieldIdGenerationParam.parse(tempProperty.getName());
                Long propId = Long.parseLong(fieldIdGenerationParam.getName());
                List<Long> pkIds = EntityConverter.getPkIdFromMulBaseData((DynamicObjectCollection) getModel().getValue(tempProperty.getName()));
                propDataMap.put(propId, pkIds);
            }
        }
        return propDataMap;
    }

    /**
     * 在容器中打开对照列表页面
     */
    private void openGridPage(ContrastDataQueryParam param, String targetKey, String formId) {
        // param is null when called from afterBindData, so the first grid opens with whatever the
        // serializer writes for null.
        FormShowParameter formShow = new FormShowParameter();
        OpenStyle openStyle = new OpenStyle();
        openStyle.setTargetKey(targetKey);
        openStyle.setShowType(ShowType.InContainer);
        formShow.setOpenStyle(openStyle);
        formShow.setFormId(formId);
        formShow.setCustomParam("contrastFilterParam", SalaryStandardSerializationUtils.toJsonString(param));
        // The grid receives the parent view's page id as main_page in addition to the filter JSON.
        formShow.setCustomParam("main_page", getView().getParentView().getPageId());

        // 从父页面获取标准数据
        formShow.setParentPageId(getView().getFormShowParameter().getParentPageId());

        // Setting the parent page id to this view's parent lets the child read the same cached
        // entry data.
        getView().showForm(formShow);
    }

    /**
     * 初始化预览方式并打开默认页面
     */
    @Override
    public void afterBindData(EventObject evt) {
        // The initial child is picked from the configured default preview style and opened with no
        // filter. Because they compare one enum value, at most one of the three branches runs. The
        // filter-condition panel is then collapsed.
        super.afterBindData(evt);
        PreviewStyleEntity privewStyleWithExt = ContrastGridQueryViewHelper.initPrivewPage(getView(), "4");
        PreviewStyleEnum defaultPrivewStyle = privewStyleWithExt.getDefaultPrivewStyle();

        if (defaultPrivewStyle == PreviewStyleEnum.LIST) {
            refreshContrastGrid(null, false, "", 0);
        }
        if (defaultPrivewStyle == PreviewStyleEnum.LISTSECOND) {
            refreshContrastGrid2(null, false, "", 0);
        }
        if (defaultPrivewStyle == PreviewStyleEnum.PREVIEW) {
            openSalaryStdGraph(null);
        }
        setFilterConditionPanel();
    }

    /**
     * 按钮响应事件
     */
    @Override
    public void click(EventObject evt) {
        // Every button rebuilds the filter from the current query fields. It applies the
        // visibility rules of the chosen style before opening the child, with isPropChange false.
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        Map<Long, List<Long>> propDataMap = fetchAllQueryPropValue();
        ContrastDataQueryParam param = new ContrastDataQueryParam();
        param.setPropValues(propDataMap);

        // The style settings are read again on every click rather than kept from afterBindData.
        PreviewStyleEntity privewStyleWithExt = ContrastGridQueryViewHelper.getPreviewStyleWithExt(getView(), "4");
        Set<String> hiddenFlexsSet = ContrastGridQueryViewHelper.getHiddenFlexs(privewStyleWithExt);

        switch (key) {
            case "vectorap":
                ContrastGridQueryViewHelper.setVisibleByHiddenExt(getView(), hiddenFlexsSet, PreviewStyleEnum.LIST);
                refreshContrastGrid(param, false, "", 0);
                break;
            case "previewap":
                ContrastGridQueryViewHelper.setVisibleByHiddenExt(getView(), hiddenFlexsSet, PreviewStyleEnum.PREVIEW);
                openSalaryStdGraph(param);
                break;
            case "vectorap2":
                ContrastGridQueryViewHelper.setVisibleByHiddenExt(getView(), hiddenFlexsSet, PreviewStyleEnum.LISTSECOND);
                refreshContrastGrid2(param, false, "", 0);
                break;
            default:
                break;
        }
    }

    /**
     * Unlike the grids, this records PREVIEW before opening the chart. It also skips the
     * display-setting update and does not pass main_page.
     */
    private void openSalaryStdGraph(ContrastDataQueryParam param) {
        getPageCache().put(CACHEKEY_VIEWFLAG, PreviewStyleEnum.PREVIEW.getValue());
        FormShowParameter formShow = new FormShowParameter();
        OpenStyle openStyle = new OpenStyle();
        openStyle.setTargetKey("previewchartflex");
        openStyle.setShowType(ShowType.InContainer);
        formShow.setOpenStyle(openStyle);
        formShow.setFormId("hcdm_salarystdgraph");
        formShow.setCustomParam("contrastFilterParam", SalaryStandardSerializationUtils.toJsonString(param));
        formShow.setParentPageId(getView().getFormShowParameter().getParentPageId());
        getView().showForm(formShow);
    }

    /**
     * Assumes the filter-condition panel exists in the layout. A missing control causes a null
     * dereference.
     */
    private void setFilterConditionPanel() {
        Container flexPanel = getView().getControl(KEY_FILTER_CONDITION_PANEL);
        flexPanel.setCollapse(true);
    }

    /**
     * 给面板中的多基础资料控件，增加 {@linkplain BeforeF7SelectListener}
     */
    private void addBeforeF7SelectListener() {
        // Reads the cached entry data by the show parameter's parent page id, which must already
        // be stored when listeners are registered.
        SalaryStandardEntryData stdData = SalaryStandardCacheHelper.getEntryData(getView().getFormShowParameter().getParentPageId(), false);
        // 创建多基础资料
        List<EntryParamContainer> containers = EntryParamContainerHelper.createMulBaseParamForQueryPanel(null, stdData.getContrastPropEntities());
        // The containers are created only to produce field keys. Each key must equal the one used
        // in onGetControl so getControl returns the multi-basedata edit.
        for (EntryParamContainer container : containers) {
            // 界面控件
            BasedataEdit control = getView().getControl(container.getFieldIdGenerationParam().generateKey());
            // Every control found this way sends its F7 opening to beforeF7Select above.
            control.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Falls back to the cache when no data is passed. Returns null when there is no cached data or
     * no base entity.
     */
    private SalaryStandardTypeEnum getSalaryStandardType(SalaryStandardEntryData stdData) {
        if (stdData == null) {
            stdData = SalaryStandardCacheHelper.getEntryData(getView().getFormShowParameter().getParentPageId(), false);
        }
        if (stdData == null) {
            return null;
        }
        SalaryStandardBaseEntity stdBaseEntity = stdData.getStdBaseEntity();
        if (stdBaseEntity != null) {
            return stdBaseEntity.getType();
        }
        return null;
    }

    /**
     * Repaints only the salary count checkbox from the parameters. updateView pushes the new state
     * to the client.
     */
    private void paintDisplaySettingFlex(DisplayParamEntity displayParam) {
        if (displayParam == null) {
            return;
        }
        // 仅发薪计薪次数初始化
        initCheckBox(displayParam.getDisplayOnlySalaryCount(), KEY_DISPLAY_ONLYSALARYCOUNT);
        getView().updateView(KEY_DISPLAY_ONLYSALARYCOUNT);
    }

    /**
     * Does nothing when the property is not on the model. A visible code sets the checkbox value,
     * and any other code hides it. The control is never made visible here.
     */
    private void initCheckBox(int code, String position) {
        if (getModel().getProperty(position) == null) {
            return;
        }
        if (DisplayParamHelper.checkVisibleByCode(code)) {
            getModel().setValue(position, DisplayParamHelper.getValueForBooleanAp(code));
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{position});
        }
    }
}
