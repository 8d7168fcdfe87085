/*
 * Runs a child display-settings form for a salary standard. Standard data comes from a cache keyed
 * by the parent page id, not from this form's own model. The standard's type decides which dynamic
 * display properties and controls are built. Cached display parameters then fill the sort combos,
 * the salary-count checkbox and the calculation-method field. User edits flow the other way: sort
 * and count changes go to the parent view's table as DisplayParamPropEntity updates. A
 * calculation-method change updates the parent and warns when special ranks that method needs are
 * not configured on the parent's item entries.
 */
package kd.swc.hcdm.formplugin.salarystandard;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.sdk.swc.hcdm.common.dto.stdtab.DisplayParamEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.DisplayParamPropEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStandardBaseEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStandardEntryData;
import kd.sdk.swc.hcdm.common.dto.stdtab.StdCalculationMethodEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.ViewControlParam;
import kd.sdk.swc.hcdm.common.enums.SalaryStandardTypeEnum;
import kd.swc.hcdm.business.domain.salarystandard.DisplayModePaintHelper;
import kd.swc.hcdm.business.domain.salarystandard.DisplayParamHelper;
import kd.swc.hcdm.business.domain.salarystandard.EntityConverter;
import kd.swc.hcdm.business.domain.salarystandard.SalaryStandardCacheHelper;
import kd.swc.hcdm.common.constants.SalaryStandardConstants;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Parent-side updates such as doUpdateEntryEntityByPosition, updateCalcType, updateSettingForm and
 * initSettingFormByFormId come from SalaryStandardBaseEdit. This class only decides when to call
 * them and with which values.
 */
public final class SalaryStandardDisplaySettingEdit extends SalaryStandardBaseEdit {
    /**
     * Key of the calculation-method container; it is hidden whenever the list of available methods
     * is empty.
     */
    private static final String AP_CALC = "calcap";
    private static final String LBL_CALC = "labelap";
    public static final String LAB_SUFFIX = "_lab";

    /**
     * These three field keys are also the keys of fieldRegistry and the cases handled in
     * propertyChanged.
     */
    public static final String SALARY_GRADE_SORT = "salary_grade_sort";
    public static final String SALARY_RANK_SORT = "salary_rank_sort";
    public static final String SHOW_SALARY_COUNT = "show_salary_count";

    public static final String PROJECT_TAB = "project_tab";
    public static final String GRADE_TAB = "grade_tab";

    public static final String AP_SETTING = "settingap";
    private static final String FLEX_PANEL_AP_SHOW = "flexpanelap_show";

    /**
     * Maps an edited field key to the position name sent to the parent. For example, a change on
     * SALARY_RANK_SORT is sent as position "displaySalaryRankSort".
     */
    public static final Map<String,String> fieldRegistry = ImmutableMap.<String, String>builder()
            .put(SALARY_RANK_SORT, "displaySalaryRankSort")
            .put(SALARY_GRADE_SORT, "displaySalaryGradeSort")
            .put(SHOW_SALARY_COUNT, "displayOnlySalaryCount")
            .build();


    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);

        // The type is read from the parent view, fetched without plugins, because this form's own
        // model carries no standard type yet.
        Object type = SessionManager.getCurrent()
                .getViewNoPlugin(((FormShowParameter) args.getSource()).getParentPageId())
                .getModel().getValue("type");

        // A missing type falls back to SALARYCOUNT, the same default getEntityType uses.
        SalaryStandardTypeEnum typeEnum = type == null ? SalaryStandardTypeEnum.SALARYCOUNT:SalaryStandardTypeEnum.getFromCode((String) type);

        // 加载基本显示模式控件 ->flexpanelap_show
        DisplayModePaintHelper.toLoadCustomControlMetas(args, FLEX_PANEL_AP_SHOW,false, typeEnum);
    }

    /**
     * Clones the original entity type and registers the dynamic display properties on the copy,
     * leaving the original type object unchanged. Here the type comes from the
     * "salary_std_type_to_tips" custom parameter rather than the parent model.
     */
    public void getEntityType(GetEntityTypeEventArgs args) {
        MainEntityType oldMainType = args.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            // A failed clone is rethrown as a KDException with error code "getEntityType" and the
            // original message.
            throw new KDException(exp, new ErrorCode("getEntityType", exp.getMessage()), new Object[0]);
        }

        String stdTypeStr = (String) getView().getFormShowParameter().getCustomParam("salary_std_type_to_tips");
        SalaryStandardTypeEnum typeEnum = StringUtils.isEmpty(stdTypeStr) ? SalaryStandardTypeEnum.SALARYCOUNT : SalaryStandardTypeEnum.getFromCode(stdTypeStr);
        DisplayModePaintHelper.registerDynamicProps(newMainType,false, typeEnum);

        args.setNewEntityType(newMainType);
    }

    @Override
    public void onGetControl(OnGetControlArgs args) {
        String key = args.getKey();
        // Only the salary-count checkbox is built at runtime here; every other key keeps default
        // control handling.
        if (key.equals(SHOW_SALARY_COUNT)) {
            DisplayModePaintHelper.createCheckBoxControl(args, key, this.getView());
        }
    }

    public void createNewData(BizDataEventArgs args) {
        // getSalaryStandardType returns null when the cache has no entry or no base entity, and
        // that null is passed on unchanged.
        DisplayModePaintHelper.toCreateNewData(args, this.getModel(), false, getSalaryStandardType());

    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);

        SalaryStandardEntryData stdData = SalaryStandardCacheHelper
                .getEntryData(this.getView().getFormShowParameter().getParentPageId(), false);

        // With no cached entry, binding is skipped entirely, including the push of display
        // parameters to the parent.
        if (stdData != null) {
            //宽带类型，或薪点类型且未启用薪点数时，隐藏flexpanelap1
            if (stdData.getStdBaseEntity() != null) {
                SalaryStandardTypeEnum type = stdData.getStdBaseEntity().getType();
                // && binds tighter than ||, so the panel is hidden for BROADBAND always, or for
                // SALARYCOUNT when the integer flag converts to false.
                if (SalaryStandardTypeEnum.BROADBAND == type
                        || SalaryStandardTypeEnum.SALARYCOUNT == type &&
                        !EntityConverter.getBooleanFromIntegerField(stdData.getStdBaseEntity().getIsUseSalaryCount())) {
                    this.getView().setVisible(Boolean.FALSE, "flexpanelap1");
                }

                //绑定基本显示模式控件数据
                DisplayModePaintHelper.toBindData(this.getView(), FLEX_PANEL_AP_SHOW, false, type);
            }

            // Runs even when the base entity is null, so the parent's setting form still receives
            // the cached display parameters.
            updateSettingForm(stdData.getDisplayParam(), getView().getParentView());

        }
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        //根据缓存初始化显示设置
        initDisplaySettingByCacheEntryData();
    }

    /**
     * afterDoOperation 操作后事件
     */
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        final String key =args.getOperateKey();
        switch (key) {
            // Only this operation is handled: it re-shows the setting panel and rebuilds the
            // setting form; every other key is ignored.
            case "donothing_refreshtable":
                setSettingFlexVisible();
                initSettingFormByFormId();
                break;
            default :
                break;
        }
    }

    /**
     * propertyChanged 属性变化事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String key = args.getProperty().getName();

        switch (key) {
            case SALARY_RANK_SORT:
            case SALARY_GRADE_SORT:
                // A cleared combo gives a null new value, which getIntValue turns into -1.
                // Selecting "2" on SALARY_RANK_SORT sends ("displaySalaryRankSort", 2).
                updateEntryEntityByPosition(fieldRegistry.get(key), getIntValue(args.getChangeSet()[0].getNewValue()));
                break;
            case "calcmethod":
                // Order matters: the parent's calculation type is set first, then missing ranks
                // are checked, then the setting form is rebuilt from the updated parent.
                updateCalcType((String) args.getChangeSet()[0].getNewValue(), this.getView().getParentView());
                checkCalcMethodSpecialRank(args);
                initSettingFormByFormId();
                break;
            case SHOW_SALARY_COUNT:
                // The checkbox value is turned into a Boolean through its string form, then into
                // the int code the display parameters use.
                updateEntryEntityByPosition(fieldRegistry.get(key), getBooleanValueToInt(args.getChangeSet()[0].getNewValue()));
                break;
            default:
                break;
        }
    }

    private void checkCalcMethodSpecialRank(PropertyChangedArgs args) {
        String newCalcMethod = (String) args.getChangeSet()[0].getNewValue();
        // Only codes "2" and "3" need special ranks; any other code leaves without a check.
        if (!"2".equals(newCalcMethod) && !"3".equals(newCalcMethod)) {
            return;
        }
        List<String> missingRankNames = getMissingSpecialRankNames(newCalcMethod);
        // The warning is only a tip; the new calculation method stays selected.
        if (!missingRankNames.isEmpty()) {
            String missingNames = String.join("、", missingRankNames);
            this.getView().showTipNotification(ResManager.loadKDString("高级设置中未配置辅助档：{0}，请先在高级设置中配置。",
                    "SalaryStandardDisplaySettingEdit_0", "swc-hcdm-formplugin",
                    new Object[]{missingNames}));
        }
    }

    private List<String> getMissingSpecialRankNames(String calcMethod) {
        // A LinkedHashSet keeps the median rank first, so names in the warning always list the
        // median before the width or gear-difference rank.
        Set<Long> requiredRankIds = new LinkedHashSet<>(2);
        requiredRankIds.add(SalaryStandardConstants.S_RANK_MEDIANVALUE);
        // Code "2" also needs the width rank and "3" the gear-difference rank. Example: for "3",
        // with only the median configured, missingIds becomes [S_RANK_GEARDIFFERENCE].
        if ("2".equals(calcMethod)) {
            requiredRankIds.add(SalaryStandardConstants.S_RANK_WIDTH);
        } else if ("3".equals(calcMethod)) {
            requiredRankIds.add(SalaryStandardConstants.S_RANK_GEARDIFFERENCE);
        }

        Set<Long> configuredIds = collectConfiguredSpecialRankIds();
        List<Long> missingIds = new ArrayList<>(2);
        for (Long requiredId : requiredRankIds) {
            if (!configuredIds.contains(requiredId)) {
                missingIds.add(requiredId);
            }
        }
        // When nothing is missing, no query is made.
        if (missingIds.isEmpty()) {
            return Collections.emptyList();
        }

        // Looks up display names only for the missing ids in hsbs_salaryspecialrank.
        SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hsbs_salaryspecialrank");
        DynamicObject[] rankObjs = swcDataServiceHelper.queryOriginalArray("id,name",
                new QFilter[]{new QFilter("id", "in", missingIds)});
        Map<Long, String> idNameMap = new HashMap<>(rankObjs.length);
        for (DynamicObject rankObj : rankObjs) {
            idNameMap.put(rankObj.getLong("id"), rankObj.getString("name"));
        }
        List<String> missingNames = new ArrayList<>(missingIds.size());
        for (Long missingId : missingIds) {
            String name = idNameMap.get(missingId);
            // An id with no matching row is shown as its number, so every missing id still appears
            // in the message.
            missingNames.add(name != null ? name : String.valueOf(missingId));
        }
        return missingNames;
    }

    private Set<Long> collectConfiguredSpecialRankIds() {
        // Without a parent view, or without item entries, the set is empty, so every required rank
        // counts as missing.
        if (getView().getParentView() == null) {
            return Collections.emptySet();
        }
        DynamicObjectCollection itemEntry = getView().getParentView().getModel()
                .getEntryEntity("salarystditem");
        if (itemEntry == null || itemEntry.isEmpty()) {
            return Collections.emptySet();
        }
        Set<Long> configuredIds = new HashSet<>(16);
        for (DynamicObject itemDy : itemEntry) {
            // Only items flagged to use special ranks contribute; their rank ids are read from
            // each multi-select row's "fbasedataid_id".
            if (!itemDy.getBoolean("itemisusespecialrank")) {
                continue;
            }
            DynamicObjectCollection specialRankColl = itemDy.getDynamicObjectCollection("itemusespecialrank");
            if (specialRankColl == null) {
                continue;
            }
            for (DynamicObject rankDy : specialRankColl) {
                configuredIds.add(rankDy.getLong("fbasedataid_id"));
            }
        }
        return configuredIds;
    }

    /**
     * 根据显示参数初始化展示字段
     *
     * @param displayParam 显示参数
     */
    private void initDisplaySettingFlex(final DisplayParamEntity displayParam) {
        // All three fields are made visible first, so a field hidden by an earlier call can
        // reappear when its code now allows it.
        this.getView().setVisible(Boolean.TRUE, SALARY_RANK_SORT, SALARY_GRADE_SORT, SHOW_SALARY_COUNT);
        initComboBox(displayParam.getDisplaySalaryRankSort(), SALARY_RANK_SORT);
        initComboBox(displayParam.getDisplaySalaryGradeSort(), SALARY_GRADE_SORT);
        this.initCheckBox(displayParam.getDisplayOnlySalaryCount(), SHOW_SALARY_COUNT);
    }

    /**
     * Rebuilds the method list after a parent update by re-reading the cache. Only BROADBAND
     * standards get methods; any other type gets an empty list, which hides the container.
     */
    private void initAvailableCalcMethod() {
        SalaryStandardEntryData stdData = SalaryStandardCacheHelper
                .getEntryData(this.getView().getFormShowParameter().getParentPageId(), false);

        SalaryStandardBaseEntity stdBaseEntity = stdData == null ? null : stdData.getStdBaseEntity();

        SalaryStandardTypeEnum typeEnum = stdBaseEntity == null ? null : stdBaseEntity.getType();

        if (typeEnum == null) {
            return;
        }

        List<StdCalculationMethodEntity> stdCalculationMethods = new ArrayList<>(4);

        if (SalaryStandardTypeEnum.BROADBAND == typeEnum) {
            stdCalculationMethods = EntityConverter.getStdCalculationMethods();
        }

        initAvailableCalcMethod(stdCalculationMethods, stdBaseEntity.getCalcMethodEntity(), stdData.getViewControlParam());
    }

    /**
     * 初始化薪酬核算方式
     */
    private void initAvailableCalcMethod(List<StdCalculationMethodEntity> availableCalcMethod, StdCalculationMethodEntity calcMethod, ViewControlParam viewControlParam ) {
        //薪酬核算方式
        if (CollectionUtils.isEmpty(availableCalcMethod)) {
            //无可选核算方式时隐藏
            this.getView().setVisible(Boolean.FALSE, AP_CALC);
            return;
        }

        // When canEdit is below 1, the container stays visible but disabled, and calcmethod is
        // still set to the standard's current code.
        this.getView().setVisible(Boolean.TRUE, AP_CALC);
        if (viewControlParam.getCanEdit() < 1) {
            this.getView().setEnable(Boolean.FALSE,AP_CALC);
        }

        //设置当前核算方式
        this.getModel().setValue("calcmethod", calcMethod.getCode());
    }

    /**
     * 根据缓存信息，初始化显示配置选项
     *
     */
    private void initDisplaySettingByCacheEntryData() {
        // Runs after binding, so the dynamic controls built in beforeBindData already exist when
        // values are written.
        String parentPageId = this.getView().getFormShowParameter().getParentPageId();
        SalaryStandardEntryData stdData = SalaryStandardCacheHelper
                .getEntryData(parentPageId, false);

        if ((null == stdData)) {
            return;
        }

        SalaryStandardBaseEntity stdBaseEntity = stdData.getStdBaseEntity();
        SalaryStandardTypeEnum typeEnum = stdBaseEntity == null ? null : stdBaseEntity.getType();
        if (null == typeEnum) {
            return;
        }

        DisplayParamEntity displayParam = stdData.getDisplayParam();
        // This call runs before beginInit, outside the block of model writes that follows.
        DisplayModePaintHelper.trySetFromSecondOrFourthModel(this.getView(), displayParam, parentPageId, stdBaseEntity.getType(), false);
        // The display, visibility and calculation-method writes are grouped between beginInit and
        // the endInit below.
        this.getModel().beginInit();
        //初始化展示方式
        initDisplaySettingFlex(displayParam);
        //显示设置面板
        setSettingFlexVisible();

        List<StdCalculationMethodEntity> stdCalculationMethods = new ArrayList<>(4);

        // Same rule as the no-argument initAvailableCalcMethod: only BROADBAND offers methods.
        if (SalaryStandardTypeEnum.BROADBAND == typeEnum) {
            stdCalculationMethods = EntityConverter.getStdCalculationMethods();
        }

        initAvailableCalcMethod(stdCalculationMethods, stdBaseEntity.getCalcMethodEntity(), stdData.getViewControlParam());
        initSettingFormByFormId();

        this.getModel().endInit();
        // Values written during the init block are pushed to the client explicitly, one control at
        // a time.
        this.getView().updateView(SHOW_SALARY_COUNT);
        this.getView().updateView(SALARY_RANK_SORT);
        this.getView().updateView(SALARY_GRADE_SORT);
        this.getView().updateView(SALARY_RANK_SORT);
        this.getView().updateView(AP_CALC);
    }

    private void setSettingFlexVisible() {
        this.getView().setVisible(Boolean.TRUE, AP_SETTING);
    }

    private void initComboBox(int code, String position) {
        // A code that DisplayParamHelper marks as visible becomes the field value. Otherwise the
        // field is hidden together with its label.
        if (DisplayParamHelper.checkVisibleByCode(code)) {
            getModel().setValue(position, code);
        } else {
            this.hiddenAreaWithLab(position);
        }
    }

    private void initCheckBox(int code, String position) {
        IDataModel model = this.getModel();
        // Returns without change when the model has no property of this key; the dynamic
        // properties registered depend on the standard type.
        if (model.getProperty(position) == null) {
            return;
        }
        if (DisplayParamHelper.checkVisibleByCode(code)) {
            this.getModel().setValue(position, DisplayParamHelper.getValueForBooleanAp(code));
        } else {
            this.getView().setVisible(Boolean.FALSE, position);
        }

    }

    /**
     * Order is fixed: the parent table is updated first, then the calculation method and setting
     * form are rebuilt from the refreshed state.
     */
    private void updateEntryEntityByPosition(String position, int value){
        DisplayParamPropEntity propEntity = new DisplayParamPropEntity(position, value);
        //更新父界面上表格
        doUpdateEntryEntityByPosition(propEntity, getView().getParentView());
        //刷新核算方式
        this.initAvailableCalcMethod();
        //更新展示设置界面
        this.initSettingFormByFormId();
    }

    private int getBooleanValueToInt(Object newValue) {
        return DisplayParamHelper.displayParamBooleanValueToInt(Boolean.valueOf(newValue.toString()));
    }

    /**
     * Null becomes "-1" and then -1. A non-numeric string makes Integer.parseInt throw
     * NumberFormatException.
     */
    private int getIntValue(Object newValue) {
        return Integer.parseInt((String)Optional.ofNullable(newValue)
                .map(Object::toString).orElse("-1"));
    }

    /**
     * Returns null when either the cached entry or its base entity is absent; otherwise returns
     * the base entity's type.
     */
    private SalaryStandardTypeEnum getSalaryStandardType() {
        SalaryStandardEntryData stdData = SalaryStandardCacheHelper
                .getEntryData(this.getView().getFormShowParameter().getParentPageId(), false);
        if (stdData == null) {
            return null;
        }
        SalaryStandardBaseEntity stdBaseEntity = stdData.getStdBaseEntity();
        if (stdBaseEntity != null) {
            return stdBaseEntity.getType();
        }
        return null;
    }

}
