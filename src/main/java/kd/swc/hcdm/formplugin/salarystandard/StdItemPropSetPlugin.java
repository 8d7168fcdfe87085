/*
 * Runs a dialog for setting per-item rank properties of a salary standard, opened by a parent
 * form. Before binding, it reads the parent's JSON custom parameters (items, selected ranks,
 * standard type, flags, country and org) into header fields and grid rows. The user edits each
 * row's rank range, standard ranks, special ranks and salary-count flag. On the confirm operation
 * the rows are validated, turned back into JSON and returned to the parent, and the dialog closes.
 * Two page-cache flags carry state between nested or repeated calls: one for rolling back a
 * special-rank change and one for the two-pass row delete.
 */
package kd.swc.hcdm.formplugin.salarystandard;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryRankEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStdItemEntity;
import kd.sdk.swc.hcdm.common.enums.SalaryItemLabelEnum;
import kd.sdk.swc.hcdm.common.enums.SalaryRankLabelEnum;
import kd.sdk.swc.hcdm.common.enums.SalaryStandardTypeEnum;
import kd.sdk.swc.hcdm.common.enums.StdItemUseRankRangeEnum;
import kd.swc.hcdm.business.application.helper.CommonHcdmBizHelper;
import kd.swc.hcdm.business.domain.salarystandard.EntityConverter;
import kd.swc.hcdm.business.domain.salarystandard.helper.GradeRankHelper;
import kd.swc.hcdm.business.domain.salarystandard.helper.SalaryStandardPageInteractionHelper;
import kd.swc.hcdm.common.constants.HCDMConstants;
import kd.swc.hcdm.common.constants.SalaryStandardConstants;
import kd.swc.hcdm.formplugin.salarystandard.limit.StdTableDataLimitUtil;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 薪酬标准-定调薪项目属性设置插件
 */
public final class StdItemPropSetPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, HCDMConstants {
    /**
     *  新增特殊项目
     */
    private final static String ADD_SPECIAL_ITEM = "add_special_item";

    /**
     * Passed as the page key to every StdTableDataLimitUtil.checkStep2GridCount call in this
     * plugin.
     */
    private final static String HCDM_STDITEMPROP = "hcdm_stditemprop";

    /**
     * 新增特殊项目F7list页面标记
     */
    private final static String CALLBACK_ADD_SPECIAL_ITEM = "CALLBACK_ADD_SPECIAL_ITEM";

    // 页面参数字段

    /**
     * 标准类别
     */
    private final static String KEY_STD_TYPE = "stdtype";
    /**
     * 是否使用薪点
     */
    private final static String KEY_IS_USE_SALARY_COUNT = "isusesalarycount";
    /**
     * 是否使用薪档
     */
    private final static String KEY_IS_USE_SALARY_RANK = "isusesalaryrank";
    /**
     * 国家字段
     */
    private final static String KEY_COUNTRY_ID = "countryid";
    /**
     * 标准组织字段
     */
    private final static String KEY_ORG_ID = "orgid";

    // 分录字段

    /**
     * 序号
     */
    private final static String KEY_ITEM_INDEX = "itemindex";
    /**
     * 定调薪项目
     */
    private final static String KEY_STD_ITEM = "stditem";
    /**
     * 薪档范围
     */
    private final static String KEY_RANK_RANGE = "rankrange";
    /**
     * Enum codes compared with the string stored in each row's rankrange field; ALL and NO disable
     * the stdrank cell, APPOINT enables it.
     */
    private final static String RANK_RANGE_ALL = StdItemUseRankRangeEnum.ALL.getCode();
    private final static String RANK_RANGE_APPOINT = StdItemUseRankRangeEnum.APPOINT.getCode();
    private final static String RANK_RANGE_NO = StdItemUseRankRangeEnum.NO.getCode();
    /**
     * 薪档
     */
    private final static String KEY_STD_RANK = "stdrank";
    /**
     * 是否启用辅助档
     */
    private final static String KEY_IS_USE_SPECIAL_RANK = "isusespecialrank";
    /**
     * 辅助档
     */
    private final static String KEY_SPECIAL_RANK = "specialrank";
    /**
     * 是否使用薪点
     */
    private final static String KEY_IS_USE_COUNT = "isusecount";

    /**
     * Callback id for the delete confirmation box; confirmCallBack routes it to
     * doDelRowAfterConfirm.
     */
    private final static String CONFIRM_CALLBACKID_ISDELETE_ROW = "confirm_callbackid_isdelete_row";

    /**
     * Page-cache key whose presence alone marks the second, already confirmed pass of deleteentry;
     * its value is never read.
     */
    private final static String STD_ITEM_CONFIRM_FLAG = "stditemconfirmflag";

    /**
     * Hooks the entry grid's package-data event so handlePackageDataEvent can replace the
     * rankrange combo list whenever row data is packaged for the client.
     */
    @Override
    public void initialize() {
        EntryGrid entryGrid = getView().getControl("entryentity");
        entryGrid.addPackageDataListener(this::handlePackageDataEvent);
    }

    /**
     * Routes the F7 opening of both rank fields through beforeF7Select; the null checks skip a
     * field the form does not contain.
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        BasedataEdit rank = this.getControl(KEY_STD_RANK);
        if(rank != null) {
            rank.addBeforeF7SelectListener(this);
        }
        BasedataEdit specialRank = this.getControl(KEY_SPECIAL_RANK);
        if(specialRank != null) {
            specialRank.addBeforeF7SelectListener(this);
        }
    }

    /**
     * 绑定数据之前，触发此事件。
     *
     * @param event 绑定数据事件对象。
     */
    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        // Order matters: initEntryData fills the header fields and grid rows that initEntryView
        // then reads, so swapping them would apply enable states to an empty grid.
        this.initEntryData();
        this.initEntryView(false);
        this.getView().getPageCache().put("BOS.setRowDataByNumberDisable", "true");
        this.getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow", "true");
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        // Sets the rankrange column editor to dynamic options, so the per-cell list supplied in
        // handlePackageDataEvent can differ from the static combo items.
        clientViewProxy.invokeControlMethod("entryentity",
                "setColEditorProp",
                new Object[] {KEY_RANK_RANGE, "isDynamicOption", true});

    }

    /**
     * 字段改变
     *
     * @param args 事件参数对象
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // Only the first change-set entry is used, so a batch change touching several rows updates
        // the enable state of the first changed row only.
        String key = args.getProperty().getName();
        switch (key) {
            case KEY_RANK_RANGE:
                int entryCurrentRowIndex = args.getChangeSet()[0].getRowIndex();
                String rankRange = (String) this.getModel().getValue(KEY_RANK_RANGE, entryCurrentRowIndex);
                this.setEntryViewByRankRange(entryCurrentRowIndex, rankRange);
                break;
            case KEY_IS_USE_SPECIAL_RANK:
                entryCurrentRowIndex = args.getChangeSet()[0].getRowIndex();
                Boolean rankRange2 = (Boolean) this.getModel().getValue(KEY_IS_USE_SPECIAL_RANK, entryCurrentRowIndex);
                this.setEntryViewByUseSpecialRank(entryCurrentRowIndex, rankRange2);
                break;
            case KEY_SPECIAL_RANK:
                doSpecialRankChange(args);
                break;
            default:
                break;
        }

    }

    /**
     * 操作之前事件
     *
     * @param args 事件参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // donothing_sure returns data only when checkEntryItem passes; on failure checkEntryItem
        // has already cancelled the operation and shown the error. deleteentry is cancelled on its
        // first pass so a confirmation can be shown.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey){
            case ADD_SPECIAL_ITEM:
                this.showSpecialItemF7();
                break;
            case "donothing_sure":
                if (this.checkEntryItem(args)) {
                    this.closeAndReturnDataToParent();
                }
                break;
            case "deleteentry":
                this.showConfirmBeforeDelRow(args);
                break;
            default:
                break;
        }
    }

    /**
     * 基础资料F7之前的过滤事件
     *
     * @param evt 基础资料F7之前的过滤事件参数
     */
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // For stdrank, the list offers only ranks of type STANDARD that the parent also selected
        // as standard ranks, further narrowed by org permission and country.
        String fieldKey = evt.getProperty().getName();
        switch (fieldKey) {
            case KEY_STD_RANK:
                QFilter qFilter = new QFilter("type", "=", "STANDARD");
                qFilter.and(new QFilter("id", "in", getParentSelectedStandardRankIds()));
                CommonHcdmBizHelper.addOrgPermFilter(qFilter, "hsbs_salaryrank", getOrgId());
                qFilter.and(CommonHcdmBizHelper.addCountryFilter("hsbs_salaryrank", getCountryId()));
                evt.getCustomQFilters().add(qFilter);
                break;
            case KEY_SPECIAL_RANK:
                //  构建F7列表数据过滤条件
                qFilter = GradeRankHelper.getSalaryRankF7ListFilter(getCountryId(), getOrgId(), "SPECIAL");
                evt.getCustomQFilters().add(qFilter);
                ListShowParameter f7 = (ListShowParameter) evt.getFormShowParameter();
                f7.setFormId("hsbs_standarditemf7list");
                // 构建其他计数参数
                String sourceParam = "hsbs_salaryspecialrank";
                String otherCountParam1 = "salarygradecount";
                String otherCountParam2 = "salaryitemcount";
                String otherCountParam3 = "salaryrankcount";
                String otherCountParam4 = "salary_sp_rank_ids";
                // 薪档体系的行数
                String otherCountValue1 = String.valueOf(this.getParentEntityRowCount("gradeentry"));
                // 当前分录的总行数
                String otherCountValue2 = String.valueOf(this.getModel().getEntryRowCount("entryentity"));
                // 上级选择的标准档的行数
                String otherCountValue3 = String.valueOf(getParentSelectedStandardRankIds().size());
                // 其他分录行的辅助档ID
                List<Long> curOtherRowSpecialRankIds = new ArrayList<>(this.getCurEntityAllSpRankIds(evt.getRow()));
                f7.setCustomParam(sourceParam, "true");
                f7.setCustomParam(otherCountParam1, otherCountValue1);
                f7.setCustomParam(otherCountParam2, otherCountValue2);
                f7.setCustomParam(otherCountParam3, otherCountValue3);
                f7.setCustomParam(otherCountParam4, JSON.toJSONString(curOtherRowSpecialRankIds));
                break;
            default:
                break;
        }
    }

    /**
     * 窗口关闭回调事件
     *
     * @param event 关闭回调事件参数对象
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Handles only the add-special-item list callback with a row collection; the selection
        // count is checked against the limit first, and if that fails nothing is inserted.
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();

        if (CALLBACK_ADD_SPECIAL_ITEM.equals(actionId) && returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
            if(!StdTableDataLimitUtil.checkStep2GridCount(this.getView(), "hsbs_standardspecialitem", selectedRows.size(), HCDM_STDITEMPROP, null)) {
                return;
            }
            // The objects are built as hsbs_standarditem instances carrying only id, number and
            // name, so their type field stays empty, which initEntryView(true) relies on to treat
            // them as special items.
            List<DynamicObject> specialItems = this.getSpecialItemOrRanks(selectedRows, "hsbs_standarditem");

            this.insertItemEntry(specialItems);
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Only the delete confirmation is handled here; other callback ids fall through to no
        // action.
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        switch (callBackId) {
            case CONFIRM_CALLBACKID_ISDELETE_ROW:
                this.doDelRowAfterConfirm(event);
                break;
            default:
                break;
        }
    }

    /**
     * Re-entry guard: the rollback setValue below can reach this handler again, and the cache flag
     * makes that nested call return at once and clear the flag.
     */
    private void doSpecialRankChange(PropertyChangedArgs args) {
        if ("true".equals(this.getView().getPageCache().get("isSpecialRankSkipCheck"))) {
            this.getView().getPageCache().remove("isSpecialRankSkipCheck");
            return;
        }
        ChangeData changeDataNew = args.getChangeSet()[0];
        int rowIndex = changeDataNew.getRowIndex();
        Object newValue = changeDataNew.getNewValue();
        Object oldValue = changeDataNew.getOldValue();
        // The new value may arrive as a multi-basedata collection or as an Object array of ids;
        // getListFromMulBase turns either into ids.
        List<Long> newSpRankIds = this.getListFromMulBase(newValue);
        // 其他分录行的辅助档ID
        List<Long> curOtherRowSpecialRankIds = new ArrayList<>(getCurEntityAllSpRankIds(rowIndex));
        Map<String, Object> otherParam = new HashMap<>(3);
        otherParam.put("salaryrankcount", getParentSelectedStandardRankIds().size());
        otherParam.put("salary_sp_rank_ids", curOtherRowSpecialRankIds);
        otherParam.put("newSpRankIds", newSpRankIds);
        // The limit check gets the row's new special ranks, the special ranks of all other rows
        // and the parent's standard-rank count; on failure the old value is restored inside
        // beginInit/endInit.
        if (!StdTableDataLimitUtil.checkStep2GridCount(getView(), "hsbs_salaryspecialrank", newSpRankIds.size(), HCDM_STDITEMPROP, otherParam)) {
            getModel().beginInit();
            this.getView().getPageCache().put("isSpecialRankSkipCheck", "true");
            getModel().setValue(KEY_SPECIAL_RANK, oldValue, rowIndex);
            this.getView().getPageCache().remove("isSpecialRankSkipCheck");
            getModel().endInit();
        }
        // Refreshes the cell in both cases, so the client shows either the accepted value or the
        // restored one.
        this.getView().updateView(KEY_SPECIAL_RANK, rowIndex);
    }

    /**
     * Any other value type, including null, gives an empty list; elements of an Object array are
     * cast to Long, so a non-Long element throws ClassCastException.
     */
    private List<Long> getListFromMulBase(Object obj) {
        List<Long> result = new ArrayList<>(10);
        if (obj instanceof MulBasedataDynamicObjectCollection) {
            MulBasedataDynamicObjectCollection oldValueObjs = (MulBasedataDynamicObjectCollection) obj;
            for (DynamicObject oldValueObj : oldValueObjs) {
                result.add(oldValueObj.getLong("fbasedataid_id"));
            }
        } else if (obj instanceof Object[]) {
            Object[] newValueObjs = (Object[]) obj;
            for (Object newValueObj : newValueObjs) {
                result.add((Long) newValueObj);
            }
        }
        return result;
    }

    /**
     * Row rules come first and are collected in a LinkedHashSet, so each message appears once, in
     * first-failure order, however many rows break it. The must-use-rank rule runs only when no
     * row rule failed, and the must-use-count rule only when that passes. Every failure cancels
     * the operation, sets the cancel message and shows it as an error notification.
     */
    private boolean checkEntryItem(BeforeDoOperationEventArgs args) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        LinkedHashSet<String> errorMsgList = new LinkedHashSet<>(10);
        String appointRangeMsg = ResManager.loadKDString("薪档范围为指定薪档，薪档必填。", "StdItemPropSetPlugin_0", "swc-hcdm-formplugin");
        String useSpecialRankMsg = ResManager.loadKDString("是否启用辅助档为“开启”，辅助档必填。", "StdItemPropSetPlugin_1", "swc-hcdm-formplugin");
        String mustUseRankMsg = ResManager.loadKDString("薪档设置为必填，薪档范围需有一个定调薪项目使用薪档。", "StdItemPropSetPlugin_3", "swc-hcdm-formplugin");
        String mustUseCountMsg = ResManager.loadKDString("薪点设置为必填，需有一个定调薪项目使用薪点。", "StdItemPropSetPlugin_4", "swc-hcdm-formplugin");

        for (DynamicObject entryRow : entryEntity) {
            // 薪档范围为指定薪档，薪档必填
            if (RANK_RANGE_APPOINT.equals(entryRow.getString(KEY_RANK_RANGE))
                    && (entryRow.getDynamicObjectCollection(KEY_STD_RANK) == null || entryRow.getDynamicObjectCollection(KEY_STD_RANK).size() == 0)) {
                errorMsgList.add(appointRangeMsg);
            }
            // 是否启用辅助档为“开启”，辅助档必填
            if (entryRow.getBoolean(KEY_IS_USE_SPECIAL_RANK)
                    && (entryRow.getDynamicObjectCollection(KEY_SPECIAL_RANK) == null || entryRow.getDynamicObjectCollection(KEY_SPECIAL_RANK).size() == 0)) {
                errorMsgList.add(useSpecialRankMsg);
            }
        }

        if (errorMsgList.size() > 0) {
            args.setCancel(true);
            args.setCancelMessage(String.join("\r\n", errorMsgList));
            getView().showErrorNotification(args.getCancelMessage());
            return false;
        }else if (!checkMustUseRank(entryEntity)) {
            args.setCancel(true);
            args.setCancelMessage(mustUseRankMsg);
            getView().showErrorNotification(args.getCancelMessage());
            return false;
        }else if (!checkMustUseCount(entryEntity)) {
            args.setCancel(true);
            args.setCancelMessage(mustUseCountMsg);
            getView().showErrorNotification(args.getCancelMessage());
            return false;
        }
        return true;

    }

    /**
     * 薪档
     * 除薪酬计数标准且未启用薪档外，需有一个标准项目使用薪档
     *
     * @param entryEntity 分录项目
     * @return 校验通过=true 否则校验失败
     */
    private boolean checkMustUseRank(DynamicObjectCollection entryEntity) {
        // Example: for a SALARYCOUNT standard with isusesalaryrank off, the check passes at once.
        // Otherwise it needs at least one row whose item type is STANDARD and whose range is
        // APPOINT or ALL; rows with range NO, or special items, never satisfy it, and an empty
        // grid fails.
        String stdType = getModel().getDataEntity().getString(KEY_STD_TYPE);
        boolean isUseSalaryRank = getModel().getDataEntity().getBoolean(KEY_IS_USE_SALARY_RANK);
        // 薪酬计数标准 && 启用薪档 == false 直接返回成功
        if(SalaryStandardTypeEnum.SALARYCOUNT.getCode().equals(stdType) && !isUseSalaryRank){
            return true;
        }
        // 只要满足 全部或指定，有一个满足就返回成功
        for (DynamicObject entryRow : entryEntity) {
            if (SalaryItemLabelEnum.STANDARD.getCode().equals(entryRow.getString("stditem.type")) && (RANK_RANGE_APPOINT.equals(entryRow.getString(KEY_RANK_RANGE)) || RANK_RANGE_ALL.equals(entryRow.getString(KEY_RANK_RANGE)))) {
                return true;
            }
        }

        return false;
    }

    /**
     * 薪点
     * 标准类别非薪酬宽带且启用薪点时，需有一个标准项目使用薪点
     *
     * @param entryEntity 分录项目
     * @return 校验通过=true 否则校验失败
     */
    private boolean checkMustUseCount(DynamicObjectCollection entryEntity) {
        // Passes at once for a BROADBAND standard or when isusesalarycount is off. Otherwise it
        // needs a row whose item type is STANDARD with isusecount checked, so an empty grid fails.
        String stdType = getModel().getDataEntity().getString(KEY_STD_TYPE);
        boolean isUseSalaryCount = getModel().getDataEntity().getBoolean(KEY_IS_USE_SALARY_COUNT);
        // 如果标准类别为薪酬宽带 || 启用薪点==false，直接返回成功
        if(SalaryStandardTypeEnum.BROADBAND.getCode().equals(stdType) || !isUseSalaryCount){
            return true;
        }
        // 只要有一行满足“定调薪项目为标准项目 && 使用薪点 == true”，就返回成功
        for (DynamicObject entryRow : entryEntity) {
            if (SalaryItemLabelEnum.STANDARD.getCode().equals(entryRow.getString("stditem.type")) && entryRow.getBoolean(KEY_IS_USE_COUNT)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Opens a multi-select list of special items. Items already in the grid are excluded, and only
     * enabled items with status C are shown, within the country and the org permission. The close
     * callback id routes the selection to closedCallBack.
     */
    private void showSpecialItemF7() {
        ListShowParameter f7 = ShowFormHelper.createShowListForm("hsbs_standardspecialitem", true);
        ListFilterParameter listFilterParameter = f7.getListFilterParameter();
        List<QFilter> qFilters = listFilterParameter.getQFilters();

        // The set removes duplicate item ids before they go into the not-in condition.
        Set<Long> existItemIds = new HashSet<>(this.collectEntryItemIds());

        qFilters.add(new QFilter("id", "not in", existItemIds));
        qFilters.add(new QFilter("enable", "=", "1"));
        qFilters.add(new QFilter("status", "=", "C"));
        QFilter qFilter = CommonHcdmBizHelper.addCountryFilter("hsbs_standardspecialitem", getCountryId());
        CommonHcdmBizHelper.addOrgPermFilter(qFilter, "hsbs_standardspecialitem", getOrgId());
        qFilters.add(qFilter);

        f7.setCloseCallBack(new CloseCallBack(this, CALLBACK_ADD_SPECIAL_ITEM));

        String sourceParam = "hsbs_standardspecialitem";
        String otherCountParam1 = "salarygradecount";
        String otherCountParam2 = "salaryrankcount";
        String otherCountParam3 = "salaryitemcount";

        // 薪档体系的行数
        String otherCountValue1 = String.valueOf(this.getParentEntityRowCount("gradeentry"));
        // 上级薪档分录的行数
        String otherCountValue2 = String.valueOf(this.getParentEntityRowCount("rankentry"));
        // 当前分录的总行数
        String otherCountValue3 = String.valueOf(this.getModel().getEntryRowCount("entryentity"));

        f7.setFormId("hsbs_standarditemf7list");
        f7.setCustomParam(sourceParam, "true");
        f7.setCustomParam(otherCountParam1, otherCountValue1);
        f7.setCustomParam(otherCountParam2, otherCountValue2);
        f7.setCustomParam(otherCountParam3, otherCountValue3);

        this.getView().showForm(f7);
    }

    /**
     * Returns 0 when the dialog was opened without a parent view, so the counts sent to the list
     * forms still parse as numbers.
     */
    private int getParentEntityRowCount(String entityName) {
        if (this.getView().getParentView() == null) {
            return 0;
        } else {
            return this.getView().getParentView().getModel().getEntryRowCount(entityName);
        }
    }

    /**
     * 获取标准特殊薪资项目或和特殊档信息
     *
     * @param selectedRows f7选中的定调薪项目或和特殊档行信息
     * @param entityName   hsbs_standarditem 标准薪酬项目 或者 hsbs_standardspecialitem 标准特殊薪酬项目
     * @return { @link List<DynamicObject> }
     */
    private List<DynamicObject> getSpecialItemOrRanks(ListSelectedRowCollection selectedRows, String entityName) {
        List<DynamicObject> specialItemDys = new ArrayList<>(selectedRows.size());
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        for (ListSelectedRow selectedRow : selectedRows) {
            if (selectedRow == null) {
                continue;
            }
            DynamicObject specialItemDy = (DynamicObject) type.createInstance();
            specialItemDy.set("id", selectedRow.getPrimaryKeyValue());
            specialItemDy.set("number", selectedRow.getNumber());
            specialItemDy.set("name", selectedRow.getName());
            specialItemDys.add(specialItemDy);
        }
        return specialItemDys;
    }

    /**
     * Rows are appended after the last existing row in reverse selection order: with 4 rows and
     * selection A, B, C, rows 4, 5 and 6 become C, B and A. initEntryView(true) then reapplies
     * enable states to every row.
     */
    private void insertItemEntry(List<DynamicObject> specialItemDys) {
        DynamicObjectCollection dyColl = this.getModel().getEntryEntity("entryentity");
        DynamicObjectType entryType = dyColl.getDynamicObjectType();
        DynamicObjectCollection dyCollNew = new DynamicObjectCollection();
        // 反转选中项目的顺序
        List<DynamicObject> specialItemDyList = new ArrayList<>(specialItemDys.size());
        for (int index = specialItemDys.size() - 1; index >= 0; index--) {
            specialItemDyList.add(specialItemDys.get(index));
        }
        for (DynamicObject specialItemDy : specialItemDyList) {
            // Each new row gets the item and default rank settings before the batch insert, so it
            // enters the model already initialised.
            DynamicObject entryObj = new DynamicObject(entryType);
            entryObj.set(KEY_STD_ITEM, specialItemDy);
            this.initEntryRow(entryObj);
            dyCollNew.add(entryObj);
        }

        int entryRowCount = this.getModel().getEntryRowCount("entryentity");

        EntryProp entryProp = (EntryProp) this.getModel().getProperty("entryentity");
        this.getModel().batchInsertEntryRow(entryProp, entryRowCount, dyCollNew);
        this.initEntryView(true);
    }

    /**
     * The two fixed total items listed in SalaryStandardConstants default to rank range ALL and
     * every other item defaults to NO; standard ranks, special ranks and both flags start cleared.
     */
    private void initEntryRow(DynamicObject entryRow) {
        DynamicObject specialItemDy = entryRow.getDynamicObject(KEY_STD_ITEM);
        if (specialItemDy.getLong("id") == SalaryStandardConstants.S_ITEM_FIXEDSALARYTOTAL || specialItemDy.getLong("id") == SalaryStandardConstants.S_ITEM_TOTAL) {
            entryRow.set(KEY_RANK_RANGE, RANK_RANGE_ALL);
        } else {
            entryRow.set(KEY_RANK_RANGE, RANK_RANGE_NO);
        }
        entryRow.set(KEY_STD_RANK, null);
        entryRow.set(KEY_IS_USE_SPECIAL_RANK, false);
        entryRow.set(KEY_SPECIAL_RANK, null);
        entryRow.set(KEY_IS_USE_COUNT, false);
    }

    /**
     * 收集分录定调薪项目ID
     *
     * @return { @link List<Long> }
     */
    private List<Long> collectEntryItemIds() {
        DynamicObjectCollection dyColl = this.getModel().getEntryEntity("entryentity");
        List<Long> entryItemIds = new ArrayList<>(dyColl.size());
        for (DynamicObject entryRow : dyColl) {
            entryItemIds.add(entryRow.getLong("stditem.id"));
        }
        return entryItemIds;
    }


    /**
     * Reads each entry of the row's multi-basedata field through fbasedataid_id, which holds the
     * referenced rank id; a null collection gives an empty list.
     */
    private List<Long> collectEntryRowRankIds(int rowIndex, String rankKey) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        DynamicObject entryCurrentRow = model.getEntryEntity("entryentity", rowIndex);
        DynamicObjectCollection specialDyColl = entryCurrentRow.getDynamicObjectCollection(rankKey);
        List<Long> entryRankIds = new ArrayList<>(10);

        if (specialDyColl != null) {
            for (DynamicObject specialDy : specialDyColl) {
                entryRankIds.add(specialDy.getLong("fbasedataid_id"));
            }
        }
        return entryRankIds;
    }

    /**
     * The isusecount column is shown only for a SALARYCOUNT standard with isusesalarycount on.
     * Each row then gets enable states from its rank range and special-rank flag. BROADBAND
     * standards force isusecount to false, and special items lose their special-rank and count
     * settings.
     */
    private void initEntryView(boolean isInsertSpecialItem) {
        String stdType = getModel().getDataEntity().getString(KEY_STD_TYPE);
        boolean isUseSalaryCount = getModel().getDataEntity().getBoolean(KEY_IS_USE_SALARY_COUNT);
        if (SalaryStandardTypeEnum.SALARYCOUNT.getCode().equals(stdType) && isUseSalaryCount) {
            this.getView().setVisible(Boolean.TRUE, KEY_IS_USE_COUNT);
        } else {
            this.getView().setVisible(Boolean.FALSE, KEY_IS_USE_COUNT);
        }

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // Returns after the column visibility is set, so an empty grid still gets the correct
        // isusecount visibility.
        if (entryEntity == null || entryEntity.isEmpty()) {
            return;
        }
        for (int rowIndex = 0; rowIndex < entryEntity.size(); rowIndex++) {
            DynamicObject entryRow = entryEntity.get(rowIndex);
            if (entryRow == null) {
                continue;
            }
            String rankRange = entryRow.getString(KEY_RANK_RANGE);
            this.setEntryViewByRankRange(rowIndex, rankRange);
            this.setEntryViewByUseSpecialRank(rowIndex, entryRow.getBoolean(KEY_IS_USE_SPECIAL_RANK));
            if (SalaryStandardTypeEnum.BROADBAND.getCode().equals(stdType)) {
                this.getModel().setValue(KEY_IS_USE_COUNT, false, rowIndex);
            }
            // 定调薪项目 特殊项目, 不允许修改 使用
            String itemType = entryRow.getString("stditem.type");
            // An empty item type counts as special only when rows were just inserted from the
            // special-item list, because those item objects carry no type; during initial binding
            // such rows are left editable.
            if (SalaryItemLabelEnum.SPECIAL.getCode().equals(itemType) || (isInsertSpecialItem && SWCStringUtils.isEmpty(itemType))) {
                if (SalaryStandardTypeEnum.SALARYCOUNT.getCode().equals(stdType)) {
                    this.getModel().setValue(KEY_IS_USE_COUNT, false, rowIndex);
                    this.getView().setEnable(Boolean.FALSE, rowIndex, KEY_IS_USE_COUNT);
                }
                this.getModel().setValue(KEY_IS_USE_SPECIAL_RANK, false, rowIndex);
                this.getModel().setValue(KEY_SPECIAL_RANK, null, rowIndex);
                this.getView().setEnable(Boolean.FALSE, rowIndex, KEY_IS_USE_SPECIAL_RANK);
                this.getView().setEnable(Boolean.FALSE, rowIndex, KEY_SPECIAL_RANK);
            }
        }
    }

    /**
     * The boolean parameter named entryRow is the row's special-rank flag. Turning it off disables
     * the specialrank cell and clears its value.
     */
    private void setEntryViewByUseSpecialRank(int rowIndex, boolean entryRow) {
        if (entryRow) {
            this.getView().setEnable(Boolean.TRUE, rowIndex, KEY_SPECIAL_RANK);
        } else {
            this.getView().setEnable(Boolean.FALSE, rowIndex, KEY_SPECIAL_RANK);
            this.getModel().setValue(KEY_SPECIAL_RANK, null, rowIndex);
        }
    }

    /**
     * ALL and NO disable and clear stdrank. APPOINT, and any other value including null, enables
     * it without changing its value.
     */
    private void setEntryViewByRankRange(int rowIndex, String rankRange) {
        if (RANK_RANGE_ALL.equals(rankRange) || RANK_RANGE_NO.equals(rankRange)) {
            this.getView().setEnable(Boolean.FALSE, rowIndex, KEY_STD_RANK);
            this.getModel().setValue(KEY_STD_RANK, null, rowIndex);
        } else {
            this.getView().setEnable(Boolean.TRUE, rowIndex, KEY_STD_RANK);
        }
    }

    /**
     * Header fields are filled from custom parameters first, because later code reads stdtype, the
     * flags, countryid and orgid from the data entity. Country and org ids arrive as strings and
     * are parsed with Long.parseLong, so a non-numeric value throws NumberFormatException.
     */
    private void initEntryData() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String itemInfoStr = (String) formShowParameter.getCustomParam("allSelectItemInfo");
        String stdType = (String) formShowParameter.getCustomParam("stdType");
        Boolean isUseSalaryCount = (Boolean) formShowParameter.getCustomParam("isUseSalaryCount");
        Boolean isUseSalaryRank = (Boolean) formShowParameter.getCustomParam("isUseSalaryRank");
        String countryIdStr = (String) formShowParameter.getCustomParam(KEY_COUNTRY_ID);
        String orgIdStr = (String) formShowParameter.getCustomParam(KEY_ORG_ID);

        getModel().setValue(KEY_STD_TYPE, stdType);
        getModel().setValue(KEY_IS_USE_SALARY_COUNT, isUseSalaryCount);
        getModel().setValue(KEY_IS_USE_SALARY_RANK, isUseSalaryRank);
        if(SWCStringUtils.isNotEmpty(countryIdStr)){
            getModel().setValue(KEY_COUNTRY_ID, Long.parseLong(countryIdStr));
        }
        if(SWCStringUtils.isNotEmpty(orgIdStr)){
            getModel().setValue(KEY_ORG_ID, Long.parseLong(orgIdStr));
        }

        if (StringUtils.isNotBlank(itemInfoStr)) {
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            // OrderedField keeps JSON field order while parsing; the list order becomes the row
            // order.
            List<SalaryStdItemEntity> allItemEntityList = JSON.parseObject(itemInfoStr, new TypeReference<List<SalaryStdItemEntity>>() {
            }, Feature.OrderedField);
            TableValueSetter entrySetter = this.getEntrySetter(allItemEntityList);
            // Rows are created between beginInit and endInit, so filling them does not run
            // propertyChanged for each cell.
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity", entrySetter);
            model.endInit();
        }
    }

    /**
     * The addField order must match the argument order of addRow below, because values are matched
     * by position.
     */
    private TableValueSetter getEntrySetter(List<SalaryStdItemEntity> allItemEntityList) {
        TableValueSetter setter = new TableValueSetter();
        setter.addField(KEY_ITEM_INDEX);
        setter.addField(KEY_STD_ITEM);
        setter.addField(KEY_RANK_RANGE);
        setter.addField(KEY_STD_RANK);
        setter.addField(KEY_IS_USE_SPECIAL_RANK);
        setter.addField(KEY_SPECIAL_RANK);
        setter.addField(KEY_IS_USE_COUNT);

        MulBasedataProp rankMulBaseDataProp = (MulBasedataProp) this.getModel().getProperty(KEY_STD_RANK);
        MulBasedataProp rankMulBaseDataProp2 = (MulBasedataProp) this.getModel().getProperty(KEY_SPECIAL_RANK);

        for (SalaryStdItemEntity itemEntity : allItemEntityList) {
            if (itemEntity == null) {
                continue;
            }
            boolean isUseSpecialRank = EntityConverter.getBooleanFromIntegerField(itemEntity.getItemIsUseSpecialRank());
            boolean isUseSalaryCount = EntityConverter.getBooleanFromIntegerField(itemEntity.getItemIsUseSalaryCount());
            StdItemUseRankRangeEnum itemUseRankRange = itemEntity.getItemUseRankRange();
            // A missing range defaults to ALL. For example, an item with no range, special-rank
            // flag 1 and special ranks [5] becomes a row with range ALL, the special-rank box
            // checked and one special rank.
            String useRankRange = itemUseRankRange == null ? RANK_RANGE_ALL : itemUseRankRange.getCode();
            // Id lists are turned into multi-basedata collections for the stdrank and specialrank
            // properties, so the setter can load them directly.
            DynamicObjectCollection mulBaseDataDyn = SalaryStandardPageInteractionHelper.assembleMulBaseData(rankMulBaseDataProp, itemEntity.getItemUseStandardRankIds());
            DynamicObjectCollection mulBaseDataDyn2 = SalaryStandardPageInteractionHelper.assembleMulBaseData(rankMulBaseDataProp2, itemEntity.getItemUseSpecialRankIds());

            setter.addRow(itemEntity.getItemIndex(), itemEntity.getSalaryItemId(), useRankRange, mulBaseDataDyn, isUseSpecialRank, mulBaseDataDyn2, isUseSalaryCount);
        }
        return setter;
    }


    /**
     * Returns an empty list when the parent passed no rank info, so callers can iterate without a
     * null check.
     */
    private List<SalaryRankEntity> getParentSelectedRankInfo() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String parentSelectedRankIdStr = (String) formShowParameter.getCustomParam("allSelectRankInfo");

        if (StringUtils.isNotBlank(parentSelectedRankIdStr)) {
            return JSON.parseObject(parentSelectedRankIdStr, new TypeReference<List<SalaryRankEntity>>() {
            }, Feature.OrderedField);
        }
        return new ArrayList<>(10);
    }

    /**
     * Keeps only entries labelled STANDARD that have a non-null rank id; this list drives both the
     * stdrank F7 filter and the salaryrankcount values.
     */
    private List<Long> getParentSelectedStandardRankIds() {
        List<SalaryRankEntity> parentSelectedRankInfo = this.getParentSelectedRankInfo();
        List<Long> selectedRankIds = new ArrayList<>(10);
        for (SalaryRankEntity allSelectRankInfo : parentSelectedRankInfo) {
            if (allSelectRankInfo == null || SalaryRankLabelEnum.STANDARD != allSelectRankInfo.getRankLabel()) {
                continue;
            }
            Long rankId = allSelectRankInfo.getRankId();
            if (rankId != null) {
                selectedRankIds.add(rankId);
            }
        }
        return selectedRankIds;
    }

    /**
     * Returns the parent's whole SPECIAL-labelled entries rather than just ids, so
     * getSalarySpecialRankInfo can keep their other fields when it merges.
     */
    private List<SalaryRankEntity> getParentSelectedSpecialRankInfo() {
        List<SalaryRankEntity> selectedRankIds = new ArrayList<>(10);
        List<SalaryRankEntity> parentSelectedRankInfo = this.getParentSelectedRankInfo();
        for (SalaryRankEntity allSelectRankInfo : parentSelectedRankInfo) {
            if (allSelectRankInfo == null || SalaryRankLabelEnum.SPECIAL != allSelectRankInfo.getRankLabel()) {
                continue;
            }
            selectedRankIds.add(allSelectRankInfo);
        }
        return selectedRankIds;
    }

    /**
     * Returns both lists as JSON strings under the same keys this dialog read on open, so the
     * parent can parse them the same way it wrote them.
     */
    private void closeAndReturnDataToParent() {
        Map<String, Object> returnData = new HashMap<>(2);
        returnData.put("allSelectRankInfo", JSON.toJSONString(this.getSalarySpecialRankInfo()));
        returnData.put("allSelectItemInfo", JSON.toJSONString(this.collectEntryItemInfo()));
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

    /**
     * Merges the parent's special ranks with those now used in the grid; -1 excludes no row.
     * Example: the parent had 5 and 7, the rows now use 7 and 9, so entry 5 is dropped, entry 7 is
     * kept as received and a new SPECIAL entry for 9 is appended.
     */
    private List<SalaryRankEntity> getSalarySpecialRankInfo() {
        LinkedHashSet<Long> curAllSpecialRankIds = this.getCurEntityAllSpRankIds(-1);
        List<SalaryRankEntity> parentSelectedSpecialRankInfo = this.getParentSelectedSpecialRankInfo();
        // Ids are captured before removal so the append loop below compares against the parent's
        // original set.
        List<Long> oldSpecialRankIds = parentSelectedSpecialRankInfo.stream().map(SalaryRankEntity::getRankId).collect(Collectors.toCollection(() -> new ArrayList<>(10)));
        // 把不存在的特殊档删除
        Iterator<SalaryRankEntity> iterator = parentSelectedSpecialRankInfo.iterator();
        while (iterator.hasNext()) {
            SalaryRankEntity rankEntity = iterator.next();
            if (rankEntity == null || rankEntity.getRankLabel() != SalaryRankLabelEnum.SPECIAL) {
                continue;
            }
            if (!curAllSpecialRankIds.contains(rankEntity.getRankId())) {
                iterator.remove();
            }
        }
        // 把新的特殊档添加进去
        for (Long curSpecialRankId : curAllSpecialRankIds) {
            if (!oldSpecialRankIds.contains(curSpecialRankId)) {
                SalaryRankEntity specialRankEntity = new SalaryRankEntity();
                specialRankEntity.setRankId(curSpecialRankId);
                specialRankEntity.setRankLabel(SalaryRankLabelEnum.SPECIAL);
                parentSelectedSpecialRankInfo.add(specialRankEntity);
            }
        }
        return parentSelectedSpecialRankInfo;
    }

    /**
     * 获取当前分录中除指定行外所有辅助档的ID
     *
     * @param excRowIndex 排除的行号
     * @return { @link LinkedHashSet<Long> }
     */
    private LinkedHashSet<Long> getCurEntityAllSpRankIds(int excRowIndex) {
        int size = this.getModel().getEntryEntity("entryentity").size();
        LinkedHashSet<Long> curAllSpecialRankIds = new LinkedHashSet<>(10);
        for (int rowIndex = 0; rowIndex < size; rowIndex++) {
            if(excRowIndex == rowIndex){
                continue;
            }
            curAllSpecialRankIds.addAll(this.collectEntryRowRankIds(rowIndex, KEY_SPECIAL_RANK));
        }
        return curAllSpecialRankIds;
    }

    /**
     * Item indexes are renumbered 1..n from the current row order, not copied from itemindex. A
     * blank range is treated as ALL. Standard rank ids are kept only for APPOINT, and the
     * special-rank flag is set only when ranks are actually chosen.
     */
    private List<SalaryStdItemEntity> collectEntryItemInfo() {
        List<SalaryStdItemEntity> entryItemInfo = new ArrayList<>(10);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        for (int rowIndex = 0; rowIndex < entryEntity.size(); rowIndex++) {
            DynamicObject entryRow = entryEntity.get(rowIndex);
            SalaryStdItemEntity itemEntity = new SalaryStdItemEntity();
            itemEntity.setItemIndex(rowIndex + 1);
            itemEntity.setSalaryItemId(entryRow.getLong("stditem.id"));
            String rankRange = StringUtils.isEmpty(entryRow.getString(KEY_RANK_RANGE)) ? RANK_RANGE_ALL : entryRow.getString(KEY_RANK_RANGE);
            itemEntity.setItemUseRankRange(EntityConverter.getItemUseRankRangeEnum(rankRange));
            // 薪档ID
            List<Long> stdRankIds = this.collectEntryRowRankIds(rowIndex, KEY_STD_RANK);
            if (RANK_RANGE_APPOINT.equals(rankRange)) {
                itemEntity.setItemUseStandardRankIds(stdRankIds);
            } else {
                itemEntity.setItemUseStandardRankIds(new ArrayList<>(10));
            }
            // 辅助档ID
            List<Long> specialRankIds = this.collectEntryRowRankIds(rowIndex, KEY_SPECIAL_RANK);
            itemEntity.setItemUseSpecialRankIds(specialRankIds);
            // Example: the box is checked but no special rank is chosen, so the stored flag is
            // false and the id list is empty.
            itemEntity.setItemIsUseSpecialRank(EntityConverter.getCodeFromBooleanField(entryRow.getBoolean(KEY_IS_USE_SPECIAL_RANK) && !specialRankIds.isEmpty()));
            // 使用薪点
            itemEntity.setItemIsUseSalaryCount(EntityConverter.getCodeFromBooleanField(entryRow.getBoolean(KEY_IS_USE_COUNT)));

            String itemType = entryRow.getString("stditem.type");
            // An empty item type maps to SPECIAL; any other value must be an exact
            // SalaryItemLabelEnum constant name, or valueOf throws IllegalArgumentException.
            SalaryItemLabelEnum itemLabel = StringUtils.isEmpty(itemType) ? SalaryItemLabelEnum.SPECIAL : SalaryItemLabelEnum.valueOf(itemType);
            itemEntity.setItemLabel(itemLabel);
            // Example: APPOINT with no standard ranks gives false, APPOINT with [3] gives true,
            // ALL always gives true and NO always gives false.
            boolean isUseSalaryRank = (RANK_RANGE_ALL.equals(rankRange)) || (RANK_RANGE_APPOINT.equals(rankRange) && !stdRankIds.isEmpty());
            itemEntity.setItemIsUseSalaryRank(EntityConverter.getCodeFromBooleanField(isUseSalaryRank));
            // 赋值数据类型 数据精度 进位规则
            itemEntity.setDataType(entryRow.getLong("stditem.datatype.id"));
            itemEntity.setDataRound(entryRow.getLong("stditem.dataround.id"));
            itemEntity.setDataPrecision(entryRow.getLong("stditem.dataprecision.id"));
            entryItemInfo.add(itemEntity);
        }
        return entryItemInfo;
    }

    /**
     * Reads the header field filled in initEntryData; used by the F7 filters for country and org
     * permission.
     */
    private long getCountryId() {
        return this.getModel().getDataEntity().getLong(KEY_COUNTRY_ID);
    }

    private long getOrgId() {
        return this.getModel().getDataEntity().getLong(KEY_ORG_ID);
    }

    /**
     * Deletion takes two passes. The first pass cancels the operation and asks for confirmation.
     * After OK, doDelRowAfterConfirm sets the flag and invokes deleteentry again, and this second
     * pass finds the flag, clears it and lets the delete run. Cancelling the box sets no flag.
     */
    private void showConfirmBeforeDelRow(BeforeDoOperationEventArgs args) {
        String stdItemConfirmFlag = this.getPageCache().get(STD_ITEM_CONFIRM_FLAG);
        if (stdItemConfirmFlag != null) {
            this.getPageCache().remove(STD_ITEM_CONFIRM_FLAG);
            return;
        }

        String confirmMsg = ResManager.loadKDString("删除定调薪项目，会将已设置的薪酬标准及对照属性数据删除，确认是否删除？", "StdItemPropSetPlugin_2", "swc-hcdm-formplugin");
        this.getView().showConfirm(confirmMsg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRM_CALLBACKID_ISDELETE_ROW));
        args.setCancel(true);
    }

    private void doDelRowAfterConfirm(MessageBoxClosedEvent event) {
        MessageBoxResult result = event.getResult();
        // Both Yes and OK count as confirmation, since the box could be closed with either result.
        if (MessageBoxResult.Yes.equals(result) || MessageBoxResult.OK.equals(result)) {
            this.getPageCache().put(STD_ITEM_CONFIRM_FLAG, "true");
            this.getView().invokeOperation("deleteentry");
        }
    }

    /**
     * When the parent has not enabled salary ranks, the rankrange combo for each row offers only
     * the NO option; otherwise the combo list is left unchanged.
     */
    private void handlePackageDataEvent(PackageDataEvent packageDataEvent) {
        Object ctl = packageDataEvent.getSource();
        boolean isUseSalaryRank = getModel().getDataEntity().getBoolean(KEY_IS_USE_SALARY_RANK);
        if (ctl instanceof ComboEdit && KEY_RANK_RANGE.equals(((ComboEdit) ctl).getKey()) && !isUseSalaryRank) {
            packageDataEvent.setComboList(getComboItemsForComboEdit(packageDataEvent));
        }
    }

    /**
     * The event is not used. The list holds a single NO item with its localized name and is
     * immutable.
     */
    private List<Object> getComboItemsForComboEdit(PackageDataEvent packageDataEvent) {
        return Collections.singletonList(new ComboItem(new LocaleString(StdItemUseRankRangeEnum.NO.getI18nName().loadKDString()), StdItemUseRankRangeEnum.NO.getCode()));
    }
}
