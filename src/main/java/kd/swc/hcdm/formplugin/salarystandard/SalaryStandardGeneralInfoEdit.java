/*
 * Drives the first, general-information step of the salary standard wizard: it fixes the amount
 * precision, arranges the toolbar for history pages and limits which frequencies can be picked.
 * The amount scale comes from the currency or the precision field; getEntityType and
 * propertyChanged apply it, and a lower scale can trigger a recalculation of the standard table
 * data. Changing the country is a two-phase flow. beforePropertyChanged caches the old country and
 * the contrast rows to delete, then opens a confirm form whose callback id carries the new country
 * id. closedCallBack then either restores the cached country or clears the rows tied to the old
 * country and sets the new one.
 */
package kd.swc.hcdm.formplugin.salarystandard;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.DecimalProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.sdk.swc.hcdm.common.dto.stdtab.AppliedRangeEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.ContrastPropEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.ContrastRowDataEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.GradeRankValue;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStandardEntryData;
import kd.sdk.swc.hcdm.common.enums.SalaryItemLabelEnum;
import kd.sdk.swc.hcdm.common.enums.SalaryRankLabelEnum;
import kd.swc.hcdm.business.domain.salaryadjfile.AdjFileCertCommonHelper;
import kd.swc.hcdm.business.domain.salarystandard.EntityConverter;
import kd.swc.hcdm.business.domain.salarystandard.SalaryStandardCacheHelper;
import kd.swc.hcdm.business.domain.salarystandard.calculate.SalaryStdCalculateHelper;
import kd.swc.hcdm.business.domain.salarystandard.constraint.DeleteResult;
import kd.swc.hcdm.business.domain.salarystandard.constraint.StandardTabConstrainManager;
import kd.swc.hcdm.business.domain.salarystandard.helper.ContrastDataHelper;
import kd.swc.hcdm.business.domain.salarystandard.helper.SalaryStandardPageInteractionHelper;
import kd.swc.hcdm.business.domain.salarystandard.helper.SalaryStdItemHelper;
import kd.swc.hcdm.common.constants.HCDMConstants;
import kd.swc.hsbp.business.datachanged.BizChangedHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.dynamic.control.SWCDecimalEdit;
import kd.swc.hsbp.common.enums.DataPrecisionEnum;
import kd.swc.hsbp.common.util.ReflectUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * 第一步：设定基本信息
 */
public final class SalaryStandardGeneralInfoEdit extends AbstractSalaryStandardEdit implements BeforeF7SelectListener {
    /**
     * Logger used while the contrast rows' salary range is being blanked after a country change.
     */
    private final Log log = LogFactory.getLog(SalaryStandardGeneralInfoEdit.class);


    /**
     * Key of a panel that beforeBindData always hides.
     */
    private static final String AP_HIDDEN = "hiddenap";
    /**
     * Prefix of the confirm-form callback id; isNeedShowConfirm appends "&" plus the new country
     * id, and closedCallBack splits on "&" to read it back.
     */
    private static final String CONFIRM_CALLBACKID_ISCHANGECOUNTRY = "confirm_callbackid_ischangecountry";

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // While the page cache flag calcLockPage reads "true", a save-and-calculate is running, so
        // opening the page fails with a business exception before any listener is registered.
        String pageLock = getView().getPageCache().get("calcLockPage");
        if (StringUtils.equals(pageLock, "true")) {
            throw new KDBizException(ResManager.loadKDString("保存并计算中，请稍后再试。", "SalaryStandardGeneralInfoEdit_14", "swc-hcdm-formplugin", new Object[0]));
        }

        // Only the frequency F7 is intercepted, so beforeF7Select can limit it by the chosen
        // country.
        this.addBeforeF7SelectListener("frequency");
    }

    /**
     * Registers this plugin as the before-F7 listener on each named base data control; each key
     * must name a BasedataEdit on the form, or the cast from getControl fails.
     */
    private void addBeforeF7SelectListener(String... fields) {
        for (String filed : fields) {
            BasedataEdit control = getView().getControl(filed);
            control.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // 设置标签页
        setTab(1);
        getView().setVisible(Boolean.FALSE, AP_HIDDEN);

        setWizardApEnable();
        // Clears the changed flag after the wizard setup so the page opens as unmodified.
        getModel().setDataChanged(false);

        // The basic info panel opens collapsed.
        Container baseInfoContainer = getView().getControl("flexpanelap23");
        baseInfoContainer.setCollapse(true);

        BasedataEdit countryEdit = getView().getControl("country");
        countryEdit.hideTips();

        // Refreshes the base summary using the salary item ids from getStdItemF7PermIds;
        // afterBindData runs the same refresh again once data is bound.
        this.updateBaseSummary(SalaryStdItemHelper.getStdItemF7PermIds());

        // 设置金额的值的精度
        SWCDecimalEdit.updateScale(null, "salarycountamount", getAmountScale(), getView());
    }


    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        createBizBtn();
        // On a history page the country and frequency fields are disabled, so the country-change
        // flow below cannot start there.
        if (BaseDataHisHelper.isHisPage(this.getView())) {
            this.setDisableCountryFrequency();
        }

        this.updateBaseSummary(SalaryStdItemHelper.getStdItemF7PermIds());

        // Run on every bind so the attachment list is emptied when the user lacks the permission.
        setAttachmentInfoVisible();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        // The change operation is cancelled when verifyCertCount rejects the view.
        if ("change".equals(key)) {
            if (!AdjFileCertCommonHelper.verifyCertCount(this.getView())) {
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String key = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        switch (key) {
            case "save":
                // A successful save run with the isToPage option, as when moving between wizard
                // steps, suppresses the success message.
                saveIsShowMessage(args);
                break;
            case "confirmchange":
                if (operationResult != null && operationResult.isSuccess()) {
                    // After a confirmed change, only a successful result resets the page buttons
                    // and hides save and the old close button.
                    resetCurrentPageButton(0);
                    // 动态隐藏保存、关闭按钮
                    getView().setVisible(Boolean.FALSE, new String[]{"bar_save", "tblclosehis"});
                }
                break;
            // Only operations other than save and confirmchange reach the base handler.
            default:
                super.afterDoOperation(args);
        }
        // Runs after every operation, including failed ones.
        setAttachmentInfoVisible();
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs args) {
        // 设置金额的值的精度
        int scale = getAmountScale();
        // Swaps in a cloned entity type only when the metadata scale of salarycountamount differs
        // from the current amount scale; otherwise the original type is used as is.
        DecimalProp oldProp = (DecimalProp) args.getOriginalEntityType().getProperty("salarycountamount");
        if (oldProp.getScale() != scale) {
            MainEntityType oldMainType = args.getOriginalEntityType();
            MainEntityType newMainType = null;
            try {
                // The scale is changed on a clone, so the original entity type is left untouched.
                newMainType = (MainEntityType) oldMainType.clone();
            } catch (CloneNotSupportedException exp) {
                throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()));
            }
            args.setNewEntityType(newMainType);
            DecimalProp prop = (DecimalProp) args.getNewEntityType().getProperty("salarycountamount");
            prop.setScale(scale);
            // Clears the property's scaleHandler field by reflection after its scale is changed.
            ReflectUtils.setFieldValue("scaleHandler", prop, null);
        }
    }

    /**
     * 获取金额精度
     */
    private int getAmountScale() {
        // 精度默认2
        int scale = 2;
        // Without a loaded model the default scale 2 is returned, as happens in getEntityType
        // before data is bound.
        if (this.getModel() != null && this.getModel().isDataLoaded()) {
            DynamicObject amtPrecision = this.getModel().getDataEntity().getDynamicObject("amtprecision");
            DynamicObject currency = this.getModel().getDataEntity().getDynamicObject("currency");
            if (currency != null) {
                // The currency's own amtprecision sets the scale first.
                scale = currency.getInt("amtprecision");
            }
            // 设置项目类精度>币种
            if (amtPrecision != null) {
                // A selected amtprecision base data overrides the currency: currency precision 2
                // with a precision record of scale 0 gives 0, and with no record the result stays
                // 2.
                scale = amtPrecision.getInt("scale");
            }
        }
        return scale;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        IDataEntityProperty property = args.getProperty();
        if (StringUtils.equals(property.getName(), "amtprecision")) {
            // Only the first change set entry is read; the new and old precision records come from
            // it.
            DynamicObject newValue = (DynamicObject) args.getChangeSet()[0].getNewValue();
            // Read after the change, so this is the scale now in force, from the new precision
            // record or the currency.
            final int amountScale = getAmountScale();
            DynamicObject oldValue = (DynamicObject) args.getChangeSet()[0].getOldValue();
            int itemCount = getModel().getEntryRowCount("salarystditem");
            int rankCount = getModel().getEntryRowCount("rankentry");
            int dataCount = getModel().getEntryRowCount("salarystddata_a");
            // The three row counts gate recalculation: all of item, rank and standard data rows
            // must exist, otherwise there is nothing to recompute.
            BigDecimal salaryCountAmount = getModel().getDataEntity().getBigDecimal("salarycountamount");

            // 原无精度或新精度低于原精度，且已有标准表数据时，需重新计算
            boolean needReCalculate = newValue != null && itemCount > 0 && rankCount > 0 && dataCount > 0 && (oldValue == null || oldValue.getInt("scale") > amountScale);

            // 当修改为更低的精度时，若原有数据精度大于选中单选精度,则设置为选项精度 例如0.99 当选0精度，得1
            boolean needResetSalaryCountAmountScale = salaryCountAmount != null
                    && salaryCountAmount.compareTo(BigDecimal.ZERO) != 0
                    && amountScale < salaryCountAmount.scale();
            // Only a non-zero amount whose own scale exceeds the new one is rounded with
            // HCDMConstants.ROUNDING_MODE; 12.345 at scale 3 with a new scale of 2 is rewritten,
            // while 12.3 is left as it is.
            if (needResetSalaryCountAmountScale) {
                getModel().setValue("salarycountamount", salaryCountAmount.setScale(amountScale, HCDMConstants.ROUNDING_MODE));
            }
            SWCDecimalEdit.updateScale(null, "salarycountamount", amountScale, getView());
            // Recalculation runs when the new precision is set and the table has data, and either
            // no precision was set before or the old scale is larger: old 4 to new 2 recalculates,
            // old 2 to new 4 does not, and clearing the precision never does.
            if (needReCalculate) {
                // The standard data is rebuilt from the full data entity, its precision is reset,
                // it is recalculated with fixed ratios, and the recalculated rows are written back
                // to salarystddata_a.
                SalaryStandardEntryData entryData = EntityConverter.fetchEntityFromModel(getModel().getDataEntity(true));
                SalaryStdCalculateHelper.resetPrecision(entryData);
                Map<String, Object> params = new HashMap<>(1);
                params.put("isNeedCalcFixedRation", true);
                SalaryStdCalculateHelper.calculate(getView(), entryData, params);
                SalaryStandardPageInteractionHelper.updateSalaryStdDataEnt(getView(), entryData.getStdDataEntities());
            }
        } else if (StringUtils.equals(property.getName(), "currency")) {
            DynamicObject newValue = (DynamicObject) args.getChangeSet()[0].getNewValue();
            if (newValue != null) {
                // A new currency maps its amtprecision to a data precision id; if the scale has no
                // matching id, the precision field keeps its value, and clearing the currency
                // changes nothing here.
                int amtprecision = newValue.getInt("amtprecision");
                Long id = DataPrecisionEnum.getIdByScale(amtprecision);
                if (id != null) {
                    getModel().setValue("amtprecision", id);
                }
            }
        }
    }

    /**
     * Left empty here; confirmIsChangeCountry still calls it after clearing the country data, so
     * any reset placed here runs at that point.
     */
    @Override
    protected void initPage() {

    }


    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();

        // Only the country-change confirm form is handled; the matching is case-insensitive and by
        // prefix because the id ends with the new country id.
        if (SWCStringUtils.startsWithIgnoreCase(actionId, CONFIRM_CALLBACKID_ISCHANGECOUNTRY)) {
            //获取要设置的国家Id
            String[] split = actionId.split("&");
            // The callback id "confirm_callbackid_ischangecountry&123" yields "123"; a cleared
            // country arrives as "0".
            String newCountry = split[1];
            confirmIsChangeCountry(event, newCountry);
        }

    }

    /**
     * The return data is read as a Boolean: null, empty or false keeps the old country, and only
     * true applies the change.
     */
    private void confirmIsChangeCountry(ClosedCallBackEvent event, String newCountry) {
        //是否 清理国家 相关联的信息
        if (SWCObjectUtils.isEmpty(event.getReturnData()) || !((Boolean) event.getReturnData())) {
            // Restores the country cached as JSON by doBeforeCountry, set directly on the data
            // entity and then refreshed in the view.
            SWCPageCache pageCache = new SWCPageCache(getView());
            String oldCountryJson = pageCache.get("country_old_value", String.class);
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("bd_country");
            Object[] deserialize = DynamicObjectSerializeUtil.deserialize(oldCountryJson, dataEntityType);
            DynamicObject oldCountry = (DynamicObject) deserialize[0];
            getModel().getDataEntity().set("country", oldCountry);
            getView().updateView("country");
        } else {
            // 置空频率
            getModel().setValue("frequency", null);
            // 清理关联信息，并初始化页面
            clearCountryRelationInfo();
            initPage();
            // The id was written with Long concatenation, so it parses back; 0 means no country
            // and is stored as null.
            long countryId = Long.parseLong(newCountry);
            // The country is set inside beginInit/endInit, the same bracketing doBeforeCountry
            // uses, so it is applied in init mode rather than as a user edit.
            getModel().beginInit();
            getModel().setValue("country", countryId == 0 ? null : countryId);
            getModel().endInit();
            getView().updateView("country");
            getView().updateView("frequency");
        }
    }


    /**
     * Removes every country-bound row from step two, recalculates when any row was removed, blanks
     * the step-three ranges, and deletes the cached contrast data. All of it runs between
     * beginInit and endInit, and the grids are refreshed only after endInit.
     */
    private void clearCountryRelationInfo() {
        IDataModel model = getModel();
        model.beginInit();
        // 删除第二步设计标准表-定调薪项目
        boolean isDelItem = delEntryRow("salarystditem", "salaryitem.areatype");
        // 删除第二步设计标准表-薪等
        boolean isDelGrade = delEntryRow("gradeentry", "grade.areatype");
        // After grade rows are deleted the grade and rank sequence map is rebuilt for the grade
        // entry; the rank branch below does the same for ranks.
        if (isDelGrade) {
            SalaryStandardPageInteractionHelper.setGradeRankSeqMap(((AbstractFormDataModel) model), "gradeentry", false);
        }
        // 删除第二步设计标准表-薪档
        boolean isDelRank = delEntryRow("rankentry", "rank.areatype");
        if (isDelRank) {
            SalaryStandardPageInteractionHelper.setGradeRankSeqMap(((AbstractFormDataModel) model), "rankentry", false);
        }
        // 若存在数据变化，进行计算
        if (isDelItem || isDelGrade || isDelRank) {
            // Recalculates only when at least one item, grade or rank row was deleted.
            doCalc(getView());
        }

        // 处理第三步属性范围
        deleteContrastDataRange();

        // 处理对照数据表中的数据
        SWCPageCache pageCache = new SWCPageCache(getView());
        // The DeleteResult was cached by collectWillDelContrastData, and only when there were
        // contrast property keys to delete; with none cached no contrast data is removed.
        DeleteResult deleteResult = pageCache.get("deleteResultByUpdateCountry", DeleteResult.class);
        if (deleteResult != null) {
            doDeleteContrastData(deleteResult);
        }
        model.endInit();

        // 更新视图
        getView().updateView("salarystditem");
        getView().updateView("gradeentry");
        getView().updateView("rankentry");
        getView().updateView("salarystddata_a");
        getView().updateView("appliedrange");
        getView().updateView("contrastsumdata");
    }

    /**
     * Deletes the rows of the given entry whose base data area type, read through the dotted path
     * areaType, is not "1", and returns whether any were deleted. Indexes are gathered first and
     * removed in one deleteEntryRows call, so deleting rows does not shift the indexes still to be
     * visited.
     */
    private boolean delEntryRow(String entity, String areaType) {
        DynamicObjectCollection salaryStdItems = getModel().getEntryEntity(entity);
        List<Integer> itemIndexList = new ArrayList<>(10);
        // 记录被删除的薪档，用于同步清理定调薪项目中的薪档
        Set<Long> deleteRankIds = new HashSet<>(10);
        for (int index = 0; index < salaryStdItems.size(); index++) {
            DynamicObject salaryStdItem = salaryStdItems.get(index);
            // Rows with area type "1" stay; every other value, including an empty one, marks the
            // row for deletion.
            if (!SWCStringUtils.equals(salaryStdItem.getString(areaType), "1")) {
                itemIndexList.add(index);
                if ("rankentry".equals(entity)) {
                    deleteRankIds.add(salaryStdItem.getLong("rank.id"));
                }
            }
        }
        if (itemIndexList.isEmpty()) {
            return false;
        }
        // 当前数据为薪档时
        if ("rankentry".equals(entity)) {
            DynamicObjectCollection itemEnts = getModel().getDataEntity(true).getDynamicObjectCollection("salarystditem");
            SalaryStandardPageInteractionHelper.deleteItemEntRank(itemEnts, deleteRankIds, true);
            SalaryStandardPageInteractionHelper.deleteItemEntRank(itemEnts, deleteRankIds, false);
        }
        int[] itemIndexs = itemIndexList.stream().mapToInt(Number::intValue).toArray();
        getModel().deleteEntryRows(entity, itemIndexs);
        return true;
    }

    private void deleteContrastDataRange() {
        DynamicObjectCollection contrastDataCollection = getModel().getEntryEntity("contrastsumdata");
        log.info("contrastDataCollection size:{}", contrastDataCollection.size());
        // Every contrast summary row keeps its data, but its graderankrange is set to an empty
        // string.
        if (!SWCListUtils.isEmpty(contrastDataCollection)) {
            Iterator<DynamicObject> itc = contrastDataCollection.iterator();
            if (!SWCObjectUtils.isEmpty(itc)) {
                while (itc.hasNext()) {
                    DynamicObject contrastObject = itc.next();
                    //第3步对照属性数据的薪酬范围字段置空
                    contrastObject.set("graderankrange", "");
                }
            }
        }

    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs args) {
        super.beforePropertyChanged(args);
        String name = args.getProperty().getName();
        switch (name) {
            // Only the country field is checked before it changes; all other fields pass through.
            case "country" : {
                doBeforeCountry(args);
                break;
            }
            default:break;
        }
    }

    /**
     * Runs only when a country was already set; a first pick on a new bill skips the check.
     */
    private void doBeforeCountry(PropertyChangedArgs args) {
        //旧的值
        ChangeData changeDataNew = args.getChangeSet()[0];
        if (SWCObjectUtils.isEmpty(changeDataNew.getOldValue())) {
            //新增的场景  或者 未选择过任何国家值的  不用判断是否需要清除薪资范围
        } else {
            // 新值类型为 Long 或 DynamicObject
            Object newValue = changeDataNew.getNewValue();
            // The new value arrives as a DynamicObject or as a Long id; any other value, such as
            // null when the country is cleared, leaves 0, which confirmIsChangeCountry turns back
            // into null.
            Long newCountryId = 0L;
            if (newValue instanceof DynamicObject){
                DynamicObject newCountryDy = (DynamicObject) changeDataNew.getNewValue();
                newCountryId = newCountryDy.getLong("id");
            }else if (newValue instanceof Long){
                newCountryId = (Long) changeDataNew.getNewValue();
            }

            SWCPageCache pageCache = new SWCPageCache(getView());
            DynamicObject oldCountryDy = (DynamicObject) changeDataNew.getOldValue();
            // The old country is cached as JSON because a cancelled confirm must restore it in a
            // later request.
            pageCache.put("country_old_value", DynamicObjectSerializeUtil.serialize(new Object[]{oldCountryDy},oldCountryDy.getDynamicObjectType()));
            // When isNeedShowConfirm opens a form the country is written only from the callback;
            // otherwise it is set here at once, after isNeedShowConfirm has already cleared the
            // frequency.
            boolean isNeedShowConfirm = isNeedShowConfirm(newCountryId);
            if (!isNeedShowConfirm) {
                //没有关联数据需要删除  则直接修改 国家的值
                getModel().beginInit();
                getModel().setValue("country", newCountryId);
                getModel().endInit();
                getView().updateView("country");
            }
        }
    }

    /**
     * Collects, in order, the contrast data to delete, the country-bound items, grades and ranks,
     * then the step-three details and the row-range messages into one remind list. If any of them
     * has content, it opens the confirm form and returns true. Otherwise it clears the frequency
     * and returns false.
     */
    private boolean isNeedShowConfirm(Long newCountryId) {
        //需要弹窗提示的话 则从此处提前创建弹窗的需要的信息  若确定 执行修改国家的操作并清除国薪 否则恢复之前的国家

        List<String> remindList = new ArrayList<>();
        //对照数据需要删除的关联数据(收集对照数据详情msg,对照数据集合)
        ContrastDataDelResult contrastDataDelResult = collectWillDelContrastData(newCountryId);

        //定调薪项目需要删除的关联数据信息
        ItemOrRankDelResult itemDelResult = getCollectWillDelItem(remindList);

        //薪等需要删除的关联数据信息
        boolean isGradeDel = isGradeDel(remindList);

        //薪档需要删除的关联数据信息
        ItemOrRankDelResult rankDelResult = collectWillDelRank(remindList);

        //对照数据需要删除的关联数据详情
        List<String> threeResults = getContrastData(contrastDataDelResult.contrastDataDetailMsg);
        // The contrast detail message is split into lines so each becomes its own remind entry.
        if (!SWCListUtils.isEmpty(threeResults)) {
            remindList.addAll(threeResults);
        }

        //改变国家对应的第三步对照数据薪酬区间情况详情
        List<String> results = getResultList(contrastDataDelResult.contrastData);
        // One message per contrast row whose grade and rank ranges will be cleared.
        if (!SWCListUtils.isEmpty(results)) {
            remindList.addAll(results);
        }
        boolean isNeedShowConfirm = false;
        String changeCountryTip = ResManager.loadKDString("更改或删除国家/地区，相关数据将被清空。", "SalaryStandardDesignEdit_12", "swc-hcdm-formplugin");
        //判断是否需要删除相关数据
        if (itemDelResult.isStdItemDel || itemDelResult.isSpItemDel || isGradeDel
                || rankDelResult.isStdItemDel || rankDelResult.isSpItemDel || CollectionUtils.isNotEmpty(threeResults) || CollectionUtils.isNotEmpty(results)) {
            // The new country id travels in the callback id, as "&" plus the id, for
            // closedCallBack to parse.
            FormShowParameter operationResultParameter = SWCShowFormServiceHelper.getOperationConfirmParameter(new CloseCallBack(this, CONFIRM_CALLBACKID_ISCHANGECOUNTRY + "&" + newCountryId), changeCountryTip, changeCountryTip, remindList);
            getView().showForm(operationResultParameter);
            isNeedShowConfirm = true;
        } else {
            // Even with nothing to delete, the frequency is cleared because the old one may not
            // belong to the new country.
            getModel().setValue("frequency", null);
        }
        return isNeedShowConfirm;
    }

    /**
     * Sorts the ranks that will be deleted, those whose area type is not "1", into standard ranks
     * and auxiliary ranks by rank.type. Each group adds one tip to remindList, with names joined
     * by "、".
     */
    private ItemOrRankDelResult collectWillDelRank(List<String> remindList) {
        boolean isRankDel = false, isSpRankDel = false;
        StringJoiner rankSj = new StringJoiner("、");
        StringJoiner spRankSj = new StringJoiner("、");
        DynamicObjectCollection salaryRanks = getModel().getEntryEntity("rankentry");
        for (DynamicObject salaryRank : salaryRanks) {
            if (!SWCStringUtils.equals(salaryRank.getString("rank.areatype"), "1")) {
                String rankName = salaryRank.getString("rank.name");
                // Any type other than the STANDARD code counts as auxiliary.
                if (SalaryRankLabelEnum.STANDARD.getCode().equals(salaryRank.getString("rank.type"))) {
                    rankSj.add(rankName);
                    isRankDel = true;
                } else {
                    spRankSj.add(rankName);
                    isSpRankDel = true;
                }
            }
        }

        if (isRankDel) {
            String tip = ResManager.loadKDString("第二步设计标准表-薪档:{0}", "SalaryStandardDesignEdit_13_1", "swc-hcdm-formplugin", rankSj.toString());
            remindList.add(tip);
        }
        if (isSpRankDel) {
            String tip = ResManager.loadKDString("第二步设计标准表-辅助档:{0}", "SalaryStandardDesignEdit_13_2", "swc-hcdm-formplugin", spRankSj.toString());
            remindList.add(tip);
        }
        return new ItemOrRankDelResult(isRankDel, isSpRankDel);
    }

    /**
     * Adds one tip naming every grade whose area type is not "1", and reports whether there was
     * any.
     */
    private boolean isGradeDel(List<String> remindList) {
        boolean isGradeDel = false;
        StringJoiner gradeSj = new StringJoiner("、");
        DynamicObjectCollection salaryGrades = getModel().getEntryEntity("gradeentry");
        for (DynamicObject salaryGrade : salaryGrades) {
            if (!SWCStringUtils.equals(salaryGrade.getString("grade.areatype"), "1")) {
                gradeSj.add(salaryGrade.getString("grade.name"));
                isGradeDel = true;
            }
        }
        if (isGradeDel) {
            String tip = ResManager.loadKDString("第二步设计标准表-薪等:{0}", "SalaryStandardDesignEdit_13", "swc-hcdm-formplugin", gradeSj.toString());
            remindList.add(tip);
        }
        return isGradeDel;
    }

    /**
     * Works like collectWillDelRank but for salary items, with standard and auxiliary items split
     * by salaryitem.type.
     */
    private ItemOrRankDelResult getCollectWillDelItem(List<String> remindList) {
        boolean isStdItemDel = false, isSpItemDel = false;
        StringJoiner stdItemSj = new StringJoiner("、");
        StringJoiner spItemSj = new StringJoiner("、");
        DynamicObjectCollection salaryStdItems = getModel().getEntryEntity("salarystditem");
        for (DynamicObject salaryStdItem : salaryStdItems) {
            if (!SWCStringUtils.equals(salaryStdItem.getString("salaryitem.areatype"), "1")) {
                String itemName = salaryStdItem.getString("salaryitem.name");
                if (SalaryItemLabelEnum.STANDARD.getCode().equals(salaryStdItem.getString("salaryitem.type"))) {
                    stdItemSj.add(itemName);
                    isStdItemDel = true;
                } else {
                    spItemSj.add(itemName);
                    isSpItemDel = true;
                }
            }
        }
        if (isStdItemDel) {
            String tip = ResManager.loadKDString("第二步设计标准表-定调薪项目：{0}", "SalaryStandardDesignEdit_14", "swc-hcdm-formplugin", stdItemSj.toString());
            remindList.add(tip);
        }
        if (isSpItemDel) {
            String tip = ResManager.loadKDString("第二步设计标准表-辅助项目：{0}", "SalaryStandardDesignEdit_16", "swc-hcdm-formplugin", spItemSj.toString());

            remindList.add(tip);
        }
        return new ItemOrRankDelResult(isStdItemDel, isSpItemDel);
    }

    /**
     * Pair of flags from the item or rank scan: whether standard or auxiliary rows will be
     * removed.
     */
    private static class ItemOrRankDelResult {
        public final boolean isStdItemDel;
        public final boolean isSpItemDel;

        public ItemOrRankDelResult(boolean isStdItemDel, boolean isSpItemDel) {
            this.isStdItemDel = isStdItemDel;
            this.isSpItemDel = isSpItemDel;
        }
    }

    /**
     * Computes, for the new country, which step-three contrast data has to go. The detail message
     * is built only when contrast property keys must be deleted, and only then is the DeleteResult
     * cached for clearCountryRelationInfo. With no keys the message stays empty, but the contrast
     * rows are still returned.
     */
    private ContrastDataDelResult collectWillDelContrastData(Long newCountryId) {
        String contrastDataDetailMsg = "";
        StandardTabConstrainManager constrainManager = new StandardTabConstrainManager();
        DeleteResult deleteResult = beforeDeleteByUpdateCountry(constrainManager, newCountryId);
        Map<Long, Set<Object>> contrastPropDelPkIds = deleteResult.getContrastPropDelPkIds();
        List<ContrastRowDataEntity> contrastData = deleteResult.getContrastData();
        if (MapUtils.isNotEmpty(contrastPropDelPkIds)) {
            SWCPageCache pageCache = new SWCPageCache(getView());
            // Each contrast row stores its changes from the result's props before the result is
            // cached.
            for(ContrastRowDataEntity contrastDatum:deleteResult.getContrastData()){
                contrastDatum.saveChangeFromArr(deleteResult.getProps());
            }

            // 存入缓存，在确认修改国家时，从缓存中获取待删除数据
            pageCache.put("deleteResultByUpdateCountry", deleteResult);

            contrastDataDetailMsg = ContrastDataHelper.createRelationDetailMsg(constrainManager, deleteResult, getView(), true);
        }
        return new ContrastDataDelResult(contrastDataDetailMsg, contrastData);
    }

    /**
     * Holds the detail message and the contrast rows from collectWillDelContrastData.
     */
    private static class ContrastDataDelResult {
        public final String contrastDataDetailMsg;
        public final List<ContrastRowDataEntity> contrastData;

        public ContrastDataDelResult(String contrastDataDetailMsg, List<ContrastRowDataEntity> contrastData) {
            this.contrastDataDetailMsg = contrastDataDetailMsg;
            this.contrastData = contrastData;
        }
    }

    /**
     * A blank message gives an empty list; otherwise every "\r\n"-separated line becomes one
     * entry.
     */
    private List<String> getContrastData(String contrastDataDetailMsg) {
        String[] msg = contrastDataDetailMsg.split("\r\n");
        List<String> contrastDataList = new ArrayList<>(10);
        if (StringUtils.isNotBlank(contrastDataDetailMsg)) {
            contrastDataList.addAll(Arrays.asList(msg));
        }
        return contrastDataList;
    }

    /**
     * Uses the page's cached entry data and, when none is cached yet, builds it from the model and
     * caches it under the page id.
     */
    private List<String> getResultList(List<ContrastRowDataEntity> deleteContrastData) {
        SalaryStandardEntryData entryData = SalaryStandardCacheHelper.getEntryData(this.getView().getPageId(), false);
        if (null == entryData) {
            entryData = EntityConverter.fetchEntityFromModel(this.getModel().getDataEntity(true));
            SalaryStandardCacheHelper.putEntryData(this.getView().getPageId(), entryData);
        }

        return getResultList(deleteContrastData, entryData.getContrastRowEntities(),
                entryData.getContrastPropEntities());
    }

    /**
     * Rows are matched by position between the deletion list and the page's contrast rows. A
     * message is added only when a deletion row exists at that index, is not entirely empty, and
     * the page row has range codes. Row index 0 yields the message for row 1.
     */
    private List<String> getResultList(List<ContrastRowDataEntity> deleteContrastData, List<ContrastRowDataEntity> contrastData, List<ContrastPropEntity> props) {
        List<String> resultList = new ArrayList<>(10);
        for (int row = 0; row < contrastData.size(); row++) {

            ContrastRowDataEntity rowDataEntity = contrastData.get(row);

            //仅当该行存在待删除的对照数据且不全为空时提示
            if (deleteContrastData != null && deleteContrastData.size() >= (row + 1)
                    && !isNullElement(deleteContrastData.get(row), props)) {
                List<GradeRankValue> rangeCode = rowDataEntity.getRangeCode();

                if (!CollectionUtils.isEmpty(rangeCode)) {
                    String tip = ResManager.loadKDString("第三步对照属性-第{0}行:对应的薪等薪档数据将被清空。", "SalaryStandardDesignEdit_15", "swc-hcdm-formplugin", row + 1);
                    resultList.add(tip);
                }
            }
        }
        return resultList;
    }

    /**
     * 根据国家变化计算第三步需删除的关联数据
     * constrainManager 属性约束校验管理器
     * newCountryId 新的国家id
     * return 属性约束校验结果
     */
    private DeleteResult beforeDeleteByUpdateCountry(StandardTabConstrainManager constrainManager, Long newCountryId) {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        SalaryStandardEntryData standardEntryData = EntityConverter.fetchEntityFromModel(dataEntity);
        List<ContrastRowDataEntity> rowDataMerge = standardEntryData.getContrastRowEntities();
        List<AppliedRangeEntity> appliedRangeEntities = EntityConverter.dynamicObjToAppliedRangeEntity(dataEntity.getDynamicObjectCollection("appliedrange"), dataEntity.getLong("id"), true);
        List<ContrastPropEntity> contrastPropEntities = standardEntryData.getContrastPropEntities();
        // A null country id is passed on as 0L.
        DeleteResult deleteResult = constrainManager.calcDeleteByUpdateCountry(newCountryId == null ? 0L : newCountryId,
                appliedRangeEntities,
                contrastPropEntities,
                rowDataMerge
        );
        return deleteResult;
    }

    private void saveIsShowMessage(AfterDoOperationEventArgs args) {
        OperationResult operationResult = args.getOperationResult();
        FormOperate source = (FormOperate) args.getSource();
        if (operationResult != null && operationResult.isSuccess()) {
            // isToPage is only tested for presence as an option variable; its value is not read.
            if (source.getOption().tryGetVariableValue("isToPage", new RefObject<>())) {
                operationResult.setShowMessage(false);
            }
        }
    }

    /**
     * Overridden as a no-op so operations on this step skip the page data integrity check.
     */
    @Override
    protected void veriDataIntegrityInCurrentPage(BeforeDoOperationEventArgs args) {
        // 无处理逻辑，防止操作校验具体页面数据的完整性
    }

    @Override
    protected int getIndex() {
        // Zero-based position of this step in the wizard: 1.
        return 1;
    }

    private void setWizardApEnable() {
        String status = (String) getModel().getValue("status");
        // 1. 起始页为第二步标准表设计的，预览返回按钮的显隐要与第二步页面保持一致
        String tempPageStatusView = (String) getView().getFormShowParameter().getCustomParam("tempPageStatusView");
        // When the wizard was opened from step two, tempPageStatusView is "1", and the wizard
        // panel stays enabled to match that page.
        if (null != tempPageStatusView && SWCStringUtils.equals(tempPageStatusView, "1")) {
            getView().setEnable(Boolean.TRUE, "wizardap");
            // 2. 起始页为第一步的
        } else {
            // Otherwise the wizard panel is disabled only for status "A"; any other status leaves
            // it as it is.
            if (SWCStringUtils.equals(status, "A")) {
                getView().setEnable(Boolean.FALSE, "wizardap");
            }
        }
    }

    private void createBizBtn() {
        if (BaseDataHisHelper.isHisPage(this.getView())) {
            Container toolBar = this.getView().getControl("tbmain");
            if (toolBar != null) {
                // 清理旧按钮
                toolBar.deleteControls(new String[]{
                        "bar_disable", "lastpage", "nextpage",
                        "baritemap_refresh", "tblclosehisnew", "tblclosehis"});

                // On history pages the buttons are deleted first and then added, so repeated binds
                // do not add them twice.
                List<Map<String, Object>> items = Lists.newArrayListWithExpectedSize(16);
                genLastPageBtn(items);
                genNextPageBtn(items);
                genCloseBtn(items);
                toolBar.addControls(items);
                // The original close button stays hidden; tblclosehisnew from genCloseBtn replaces
                // it.
                this.getView().setVisible(Boolean.FALSE, "tblclosehis");
            }
        }
    }

    /**
     * Adds a previous-step button with operation key donothing_lastpage, whose action is left to
     * handlers of that key.
     */
    private void genLastPageBtn(List<Map<String, Object>> items) {
        BarItemAp insertDataBtn = new BarItemAp();
        insertDataBtn.setKey("lastpage");
        insertDataBtn.setName(new LocaleString(ResManager.loadKDString("上一步", "SalaryStandardGeneralInfoEdit_0", "swc-hcdm-formplugin", new Object[0])));
        insertDataBtn.setOperationKey("donothing_lastpage");
        items.add(insertDataBtn.createControl());
    }


    /**
     * Adds a next-step button with operation key donothing_nextpage.
     */
    private void genNextPageBtn(List<Map<String, Object>> items) {
        BarItemAp insertDataBtn = new BarItemAp();
        insertDataBtn.setKey("nextpage");
        insertDataBtn.setName(new LocaleString(ResManager.loadKDString("下一步", "SalaryStandardGeneralInfoEdit_1", "swc-hcdm-formplugin", new Object[0])));
        insertDataBtn.setOperationKey("donothing_nextpage");
        items.add(insertDataBtn.createControl());
    }

    /**
     * Adds an exit button bound to the close operation.
     */
    private void genCloseBtn(List<Map<String, Object>> items) {
        BarItemAp closeBtn = new BarItemAp();
        closeBtn.setKey("tblclosehisnew");
        closeBtn.setName(new LocaleString(ResManager.loadKDString("退出", "SalaryStandardGeneralInfoEdit_3", "swc-hcdm-formplugin", new Object[0])));
        closeBtn.setOperationKey("close");
        items.add(closeBtn.createControl());
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        // 引用频率字段
        if (StringUtils.equals(fieldKey, "frequency")) {
            // Frequencies offered are either area type "1", or area type "2" and tied to the
            // chosen country: (country.id = X and areatype = 2) or areatype = 1.
            DynamicObject country = (DynamicObject) this.getModel().getValue("country");
            if (country != null) {
                QFilter qFilter = new QFilter("country.id", "=", country.getLong("id"));
                qFilter.and(new QFilter("areatype", "=", "2"));
                QFilter qFilter1 = new QFilter("areatype", "=", "1");
                QFilter filter = qFilter.or(qFilter1);
                beforeF7SelectEvent.addCustomQFilter(filter);
            } else {
                // Without a country the F7 is cancelled and a tip asks for the country first.
                beforeF7SelectEvent.setCancel(true);
                String message = ResManager.loadKDString("请填写基本信息中的“国家/地区”。", "SalaryStandardGeneralInfoEdit_5", "swc-hcdm-formplugin", new Object[0]);
                getView().showTipNotification(message);
            }
        }
    }

    /**
     * Returns true for a null row, for a row with no contrast value lists, and for a row whose
     * lists are all empty; one non-empty list gives false.
     */
    private boolean isNullElement(ContrastRowDataEntity contrastRowDataEntity, List<ContrastPropEntity> props) {
        if (contrastRowDataEntity != null) {
            List<List<Object>> stdContrastDataIds = contrastRowDataEntity.getStdContrastArrValue(props);
            if (CollectionUtils.isEmpty(stdContrastDataIds)) {
                return true;
            } else {
                for (List<Object> stdContrastDataId : stdContrastDataIds) {
                    // stdContrastDataIds中存在不为空的 则不是全部为空 返回false
                    if (CollectionUtils.isNotEmpty(stdContrastDataId)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
    /**
     * 离开页面时，清除字段的变更标识
     *
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        // Fields whose business-changed marks are removed from the data entity when the page is
        // left.
        ArrayList<String> allNeedShowFieldBorderList = Lists.newArrayList("calcmethod", "salarygradecount", "salaryrankcount",
                "monetarycurunit", "rangesum", "curpage", "basesum", "graderankseqmap", "tempitems", "tempgrades",
                "tempranks", "tempcontrastps", "displayset");
        BizChangedHelper.operateBizChangedSet(this.getModel().getDataEntity(true), allNeedShowFieldBorderList, BizChangedHelper.OperateEnum.DELETE);

    }

    /**
     * Without the checked permission on hcdm_salarystandard, the attachment panel is bound to an
     * empty list; with it, the panel is left as bound.
     */
    private void setAttachmentInfoVisible(){
        AttachmentPanel attachmentpanel = this.getView().getControl("attachmentpanelap1");
        //无权限时不给绑定附件列表
        if (!SWCPermissionServiceHelper.hasPerm(getCheckRightAppId("0VO5EV13=I9W"),
                "hcdm_salarystandard",
                "2NJ6+I0X0CJ8")) {
            attachmentpanel.bindData(new ArrayList<>(0));
        }
    }


}
