/*
 * Drives the design step of a salary standard form. Users pick salary items, grades and ranks in
 * list pop-ups, switch the standard type, adjust item properties and run calculation and save.
 * Each pop-up's selection comes back through closedCallBack. It is diffed against the rows already
 * on the model. Selections that remove rows first pass through a confirmation routed by
 * confirmCallBack. After any change the model entries and views are updated, the entry data is
 * cached, and a separate setting grid page is told to refresh. Validation runs through
 * ValidatorAdapter trees before calculation, moving on and saving.
 */
package kd.swc.hcdm.formplugin.salarystandard;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.common.perm.HasPermIdResult;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryRankEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStandardEntryData;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStdItemEntity;
import kd.sdk.swc.hcdm.common.enums.SalaryItemLabelEnum;
import kd.sdk.swc.hcdm.common.enums.SalaryRankLabelEnum;
import kd.sdk.swc.hcdm.common.enums.SalaryStandardTypeEnum;
import kd.swc.hcdm.business.domain.salarystandard.EntityConverter;
import kd.swc.hcdm.business.domain.salarystandard.SalaryStandardCacheHelper;
import kd.swc.hcdm.business.domain.salarystandard.StdValidatorHelper;
import kd.swc.hcdm.business.domain.salarystandard.helper.GradeRankHelper;
import kd.swc.hcdm.business.domain.salarystandard.helper.SalaryStandardPageInteractionHelper;
import kd.swc.hcdm.business.domain.salarystandard.helper.SalaryStdItemHelper;
import kd.swc.hcdm.business.domain.salarystandard.validator.ValidatorAdapter;
import kd.swc.hcdm.business.domain.salarystandard.validator.bean.ValidateContext;
import kd.swc.hcdm.business.domain.salarystandard.validator.bean.ValidateResult;
import kd.swc.hcdm.business.domain.salarystandard.validator.bean.ValidatorTree;
import kd.swc.hcdm.formplugin.salarystandard.limit.StdTableDataLimitUtil;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;

/**
 * Event handlers only dispatch on operation, property, control or callback keys. The private
 * methods share state through the form model, the page cache and temporary multi-basedata fields
 * that carry a pending selection across a confirmation dialog.
 */
public final class SalaryStandardDesignEdit extends AbstractSalaryStandardEdit {

    private static final String TEMP_ITEMS = "tempitems";

    private static final String TEMP_GRADES = "tempgrades";

    private static final String TEMP_RANKS = "tempranks";

    private static final String SALARYCOUNTAMOUNT = "salarycountamount";

    private static final String AP_BASEINFO_CFG = "baseinfocfgap";

    private static final String BIZTYPE_SALARY = "1";

    /**
     * Callback ids for confirmation dialogs. Each one is sent with showConfirm and matched again
     * in confirmCallBack to pick the follow-up.
     */
    private static final String CONFIRM_CALLBACKID_ISDELETEITEM = "confirm_callbackid_isdeleteitem";
    private static final String CONFIRM_CALLBACKID_ISDELETEGRADE = "confirm_callbackid_isdeletegrade";
    private static final String CONFIRM_CALLBACKID_ISDELETERANK = "confirm_callbackid_isdeleterank";
    private static final String CONFIRM_CALLBACKID_ISCHANGETYPE = "confirm_callbackid_ischangetype";
    /**
     * Close-callback action id for the warning confirmation form opened by showWarningConfirmForm.
     * closedCallBack routes it to confirmIsContinue.
     */
    private static final String CALLBACKID_HASEMPTYSTDSET = "callbackid_hasemptystdset";


    @Override
    protected int getIndex() {
        return 2;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The base class runs first, so it may already have cancelled the operation before the
        // key-specific checks below.
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        switch (key) {
            case "donothing_calcandsave":
                // Calculation is validated before it runs; a fatal validation result cancels it
                // inside doBeforeCal.
                doBeforeCal(args);
                break;
            case "confirmchange":
                // Skips the save checks when an earlier handler has already cancelled, so no
                // recalculation or error messages follow for an operation that will not run.
                if (!args.isCancel()) {
                    doBeforeSave(args);
                }
                break;
            case "change":
                // Before the change operation runs, the form is moved back to its first tab and
                // page counter.
                setTabToFirstPage();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        switch (key) {
            case "donothing_addsalaryitem":
                // The ids of items already on the standard are passed along so the pop-up opens
                // with them preselected.
                openSalaryItemGradeRankF7("hsbs_standarditem", this.getAllSelectItemIds().toArray());
                break;
            case "donothing_calcandsave":
                // Passes false, so this only recalculates and does not cache entry data or refresh
                // the setting grid here.
                doStdGridCalc(false, this.getView());
                break;
            default:
                break;
        }
    }

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        this.addClickListeners("setsalarygrade", "setsalaryrank",
                "setsalaryitemprop", "viewsalaryitemprop");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propertyName = args.getProperty().getName();
        switch (propertyName) {
            case "isusesalaryrank": {
                // The permission result is fetched once and shared by both calls, which avoids a
                // second lookup for the same change.
                HasPermIdResult stdItemF7PermIds = SalaryStdItemHelper.getStdItemF7PermIds();
                this.isUseSalaryRank(false, stdItemF7PermIds);
                this.updateBaseSummary(stdItemF7PermIds);
                // Turning rank usage on or off changes the grid's shape, so the setting grid is
                // reopened after the summary update.
                this.openSalaryStandardSettingGrid();
                break;
            }
            case "isusesalarycount":
                this.isUseSalaryCount(false, SalaryStdItemHelper.getStdItemF7PermIds());
                this.openSalaryStandardSettingGrid();
                break;
            case "salarycountamount":
                // A changed count amount recalculates and also refreshes the grid, because true is
                // passed.
                this.doStdGridCalc(true, this.getView());
                break;
            case "type":
                // A type change is not applied here. It only raises a confirmation, and the
                // outcome is handled in typeAfterConfirm.
                this.confirmToChangeType();
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "setsalarygrade":
                openSalaryItemGradeRankF7("hsbs_salarygrade", this.getAllSelectGradeIds().toArray());
                break;
            case "setsalaryrank":
                openSalaryItemGradeRankF7("hsbs_salaryrank", this.getAllSelectRankIds().toArray());
                break;
            case "setsalaryitemprop":
                // The property form opens in the current page status, so it is editable or
                // read-only to match the main form. The view-only button below always forces VIEW.
                this.showItemPropSetForm(this.getView().getFormShowParameter().getStatus());
                break;
            case "viewsalaryitemprop":
                this.showItemPropSetForm(OperationStatus.VIEW);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        HasPermIdResult stdItemF7PermIds = SalaryStdItemHelper.getStdItemF7PermIds();
        this.isUseSalaryRank(true, stdItemF7PermIds);
        this.isUseSalaryCount(true, stdItemF7PermIds);
        this.setGradeCountInfo();
        this.setRankCountInfo();
        // The rank, count and summary setters above write values into the model. Resetting the
        // changed flag last keeps a freshly loaded form from looking edited.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        switch (callBackId) {
            case SalaryStandardDesignEdit.CONFIRM_CALLBACKID_ISDELETEITEM:
                this.itemGradeRankAfterConfirm(event, "hsbs_standarditem");
                break;
            case SalaryStandardDesignEdit.CONFIRM_CALLBACKID_ISDELETEGRADE:
                this.itemGradeRankAfterConfirm(event, "hsbs_salarygrade");
                break;
            case SalaryStandardDesignEdit.CONFIRM_CALLBACKID_ISDELETERANK:
                this.itemGradeRankAfterConfirm(event, "hsbs_salaryrank");
                break;
            case SalaryStandardDesignEdit.CONFIRM_CALLBACKID_ISCHANGETYPE:
                this.typeAfterConfirm(event);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        switch (actionId) {
            case "hsbs_standarditem":
                // Action ids here equal the entity numbers, because openSalaryItemGradeRankF7
                // registers its CloseCallBack with the entity number as the action id.
                this.confirmToSetItemGradeRank(event, "hsbs_standarditem");
                break;
            case "hsbs_salarygrade":
                this.confirmToSetItemGradeRank(event, "hsbs_salarygrade");
                break;
            case "hsbs_salaryrank":
                this.confirmToSetItemGradeRank(event, "hsbs_salaryrank");
                break;
            case SalaryStandardDesignEdit.CALLBACKID_HASEMPTYSTDSET:
                this.confirmIsContinue(event);
                break;
            case "closecallback_actionid_setitemprop":
                this.setItemPropAndSpecialRank(event);
                break;
            default:
                break;
        }
    }

    private void setTabToFirstPage() {
        Tab tab = this.getControl("tabap");
        // Page 1 is the first entry of pageMap. The curpage field is set to match, so the tab and
        // the counter stay in step.
        tab.activeTab(this.pageMap.get(1));
        this.getModel().setValue("curpage", BigDecimal.valueOf(1));
        this.setDisableCountryFrequency();
    }


    private void setItemPropAndSpecialRank(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        // Any other return value, including null when the pop-up closes without returning data,
        // leaves the form untouched.
        if (returnData instanceof Map) {
            Map<String, Object> result = (Map) returnData;
            String itemInfoStr = (String) result.get("allSelectItemInfo");
            String rankInfoStr = (String) result.get("allSelectRankInfo");
            if (StringUtils.isNotBlank(rankInfoStr)) {
                // Feature.OrderedField keeps JSON field order while parsing. List order matters
                // because setSalaryRankForSpecialRank turns list position into rank order.
                List<SalaryRankEntity> allRankEntityList = JSON.parseObject(rankInfoStr, new TypeReference<List<SalaryRankEntity>>() {
                }, Feature.OrderedField);
                // The grid is refreshed here only when no item info came back. When items are also
                // returned, doUpdateSalaryItems refreshes it later, so the grid refreshes once in
                // both cases.
                this.setSalaryRankForSpecialRank(allRankEntityList, StringUtils.isBlank(itemInfoStr));
            }
            // Ranks are applied before items, so the item update and its grid refresh see the new
            // rank rows.
            if (StringUtils.isNotBlank(itemInfoStr)) {
                List<SalaryStdItemEntity> allItemEntityList = JSON.parseObject(itemInfoStr, new TypeReference<List<SalaryStdItemEntity>>() {
                }, Feature.OrderedField);
                this.doUpdateSalaryItems(allItemEntityList);
            }
        }
    }

    private void setSalaryRankForSpecialRank(List<SalaryRankEntity> salaryRankEntities, boolean isNeedRefreshGrid) {
        // Maps each rank id to its one-based position, and the LinkedHashMap keeps the list order.
        // For ranks [A, B, C] it becomes {A=1, B=2, C=3}. If an id appears twice, it keeps its
        // first place but takes the later index.
        Map<Long, Integer> rankIdOrderMap = new LinkedHashMap<>(16);
        for (int index = 0; index < salaryRankEntities.size(); ++index) {
            SalaryRankEntity salaryRankEntity = salaryRankEntities.get(index);
            int rankIndex = index + 1;
            rankIdOrderMap.put(salaryRankEntity.getRankId(), rankIndex);
        }
        // Every rank passed here is written with the SPECIAL label; doUpdateSalaryRanks uses the
        // same path with the STANDARD label.
        this.updateSalaryRankToEnt(rankIdOrderMap, SalaryRankLabelEnum.SPECIAL.getCode(), isNeedRefreshGrid);
        this.setRankCountInfo();
        this.updateBaseSummary(SalaryStdItemHelper.getStdItemF7PermIds());
    }

    private void updateSalaryRankToEnt(Map<Long, Integer> rankIdOrderMap, String rankType, boolean isNeedRefreshGrid) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // The helper edits the model entries directly. The three views below are then redrawn so
        // the rank list, standard data and contrast summary show the new rows.
        SalaryStandardPageInteractionHelper.updateSalaryRankToEnt(model, rankIdOrderMap, rankType);
        this.getView().updateView("rankentry");
        this.getView().updateView("salarystddata_a");
        this.getView().updateView("contrastsumdata");
        if (isNeedRefreshGrid) {
            // Entry data is cached before the setting page is asked to refresh, so the refresh
            // runs after the cache holds the new rank rows.
            this.cacheEntryData(this.getView());
            this.refreshGridByInvokeAction(this.getView());
        }
    }

    private void confirmToSetItemGradeRank(ClosedCallBackEvent event, String formId) {
        // The defaults cover an unrecognised form id. In that case tempField and callBackId stay
        // empty and only the limit check and the confirm-or-apply logic below run.
        String confirmMsg = ResManager.loadKDString("删除定调薪项目，将同步删除对应标准表已填充的数据，是否继续？", "SalaryStandardDesignEdit_0", "swc-hcdm-formplugin", new Object[0]);
        List<Long> oldItems = new ArrayList<>(10);
        HasPermIdResult f7PermIds = null;
        String tempField = "";
        String callBackId = "";
        String checkRightAppId = this.getCheckRightAppId("0VO5EV13=I9W");
        if ("hsbs_standarditem".equals(formId)) {
            confirmMsg = ResManager.loadKDString("删除定调薪项目，将同步删除对应标准表已填充的数据，是否继续？", "SalaryStandardDesignEdit_0", "swc-hcdm-formplugin", new Object[0]);
            f7PermIds = SalaryStdItemHelper.getStdItemF7PermIds();
            List<SalaryStdItemEntity> salaryStdItemList = this.getStandardItemEntityList(f7PermIds);
            // For items, the old ids come from the item entity list built with the permission
            // result. Grades and ranks read their ids straight from the selected entries.
            oldItems = SalaryStdItemHelper.getAllSalaryItemIds(salaryStdItemList);
            tempField = "tempitems";
            callBackId = SalaryStandardDesignEdit.CONFIRM_CALLBACKID_ISDELETEITEM;
        } else if ("hsbs_salarygrade".equals(formId)) {
            confirmMsg = ResManager.loadKDString("删除薪等，将同步删除对应标准表已填充的数据，确认继续？", "SalaryStandardDesignEdit_1", "swc-hcdm-formplugin", new Object[0]);
            f7PermIds = GradeRankHelper.getStdGradeF7PermIds(checkRightAppId);
            oldItems = this.getAllSelectGradeIds();
            tempField = "tempgrades";
            callBackId = SalaryStandardDesignEdit.CONFIRM_CALLBACKID_ISDELETEGRADE;
        } else if ("hsbs_salaryrank".equals(formId)) {
            confirmMsg = ResManager.loadKDString("删除薪档，将同步删除对应标准表已填充的数据，确认继续？", "SalaryStandardDesignEdit_2", "swc-hcdm-formplugin", new Object[0]);
            f7PermIds = GradeRankHelper.getStdRankF7PermIds(checkRightAppId);
            oldItems = this.getAllSelectRankIds();
            tempField = "tempranks";
            callBackId = SalaryStandardDesignEdit.CONFIRM_CALLBACKID_ISDELETERANK;
        }
        Object returnData = event.getReturnData();
        if (returnData instanceof ListSelectedRowCollection) {
            // Only a ListSelectedRowCollection is handled. Any other return, such as closing
            // without a selection, changes nothing.
            List<Long> newItems = this.getReturnDataIds((ListSelectedRowCollection) returnData);

            // 检查是否超出步骤二表格列数
            if (!StdTableDataLimitUtil.checkStep2GridCount(this.getView(), formId, newItems.size(), "hcdm_salarystandard", null)) {
                return;
            }

            // The new ids are parked in a temporary field so that itemGradeRankAfterConfirm can
            // read them back once the user answers the dialog.
            this.getModel().setValue(tempField, newItems.toArray());
            // Confirmation is needed only when some old id is missing from the new selection,
            // because that deletes filled data. For example, old [1, 2] and new [2, 3] drops 1 and
            // asks first, while old [1] and new [1, 4] only adds and applies at once.
            if (!new HashSet<>(newItems).containsAll(oldItems)) {
                this.getView().showConfirm(confirmMsg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(callBackId));
            } else if ("hsbs_standarditem".equals(formId)) {
                this.doUpdateSalaryItems(newItems, oldItems, f7PermIds);
            } else if ("hsbs_salarygrade".equals(formId)) {
                this.doUpdateSalaryGrades(newItems, oldItems, f7PermIds);
            } else if ("hsbs_salaryrank".equals(formId)) {
                this.doUpdateSalaryRanks(newItems, oldItems, f7PermIds);
            }
        }
    }


    private void confirmToChangeType() {
        String confirmMsg = ResManager.loadKDString("切换类型，将同步删除对应标准表已填充的数据，确认继续？", "SalaryStandardDesignEdit_6", "swc-hcdm-formplugin", new Object[0]);
        // The type field already holds the new value while this dialog is open. typeAfterConfirm
        // either clears the data or puts the cached type back.
        this.getView().showConfirm(confirmMsg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(SalaryStandardDesignEdit.CONFIRM_CALLBACKID_ISCHANGETYPE));
    }

    private void itemGradeRankAfterConfirm(MessageBoxClosedEvent event, String formId) {
        MessageBoxResult result = event.getResult();
        String tempField = "tempitems";
        HasPermIdResult f7PermIds = null;
        List<Long> oldItems = new ArrayList<>(0);
        String checkRightAppId = this.getCheckRightAppId("0VO5EV13=I9W");
        // Only an affirmative answer applies the selection. Any other result skips straight to
        // clearing the temporary field.
        if (MessageBoxResult.Yes.equals(result) || MessageBoxResult.OK.equals(result)) {
            if ("hsbs_standarditem".equals(formId)) {
                f7PermIds = SalaryStdItemHelper.getStdItemF7PermIds();
                tempField = "tempitems";
                List<SalaryStdItemEntity> salaryStdItemList = this.getStandardItemEntityList(f7PermIds);
                // The old ids are read again here rather than taken from before the dialog, so
                // they reflect the model as it is when the answer arrives.
                oldItems = SalaryStdItemHelper.getAllSalaryItemIds(salaryStdItemList);
            } else if ("hsbs_salarygrade".equals(formId)) {
                tempField = "tempgrades";
                f7PermIds = GradeRankHelper.getStdGradeF7PermIds(checkRightAppId);
                oldItems = this.getAllSelectGradeIds();
            } else if ("hsbs_salaryrank".equals(formId)) {
                tempField = "tempranks";
                f7PermIds = GradeRankHelper.getStdRankF7PermIds(checkRightAppId);
                oldItems = this.getAllSelectRankIds();
            }
            DynamicObjectCollection tempItems = (DynamicObjectCollection) this.getModel().getValue(tempField);
            MulBasedataProp prop = new MulBasedataProp();
            // Turns the multi-basedata rows stored in the temporary field back into primary key
            // values. These are cast to Long because the field was filled from Long ids in
            // confirmToSetItemGradeRank.
            List<Object> cols = prop.getRefBasedataPkValues(tempItems);
            List<Long> newItems = cols.stream()
                    .map(o -> (Long) o)
                    .collect(Collectors.toList());
            if ("hsbs_standarditem".equals(formId)) {
                this.doUpdateSalaryItems(newItems, oldItems, f7PermIds);
            } else if ("hsbs_salarygrade".equals(formId)) {
                this.doUpdateSalaryGrades(newItems, oldItems, f7PermIds);
            } else if ("hsbs_salaryrank".equals(formId)) {
                this.doUpdateSalaryRanks(newItems, oldItems, f7PermIds);
            }
        }
        this.getModel().setValue(tempField, null);
    }

    private void typeAfterConfirm(MessageBoxClosedEvent event) {
        MessageBoxResult result = event.getResult();
        if (MessageBoxResult.Yes.equals(result)) {
            // Yes clears data tied to the old type and rebuilds the page with initPage, which
            // applies defaults and visibility for the new type.
            this.clearTypeRelationInfo();
            this.initPage();
        } else if (MessageBoxResult.Cancel.equals(result)) {
            // Cancel puts back the type held in the cached entry data. The cache is read with
            // false as its second argument.
            SalaryStandardEntryData entryData = SalaryStandardCacheHelper.getEntryData(this.getView().getPageId(), false);
            // The restore is wrapped in beginInit/endInit, so the value is set as initialization
            // rather than as a user edit and is not handled as a new type change. The field is
            // then redrawn by hand.
            this.getModel().beginInit();
            this.getModel().setValue("type", entryData.getStdBaseEntity().getType().getCode());
            this.getModel().endInit();
            this.getView().updateView("type");
        }
    }

    private void doUpdateSalaryItems(List<Long> newItems, List<Long> oldItems, HasPermIdResult stdItemF7PermIds) {
        // Works out set differences in both directions. For old [1, 2, 3] and new [2, 3, 4],
        // addItems becomes [4] and delItems becomes [1]. Ids in both lists are left untouched.
        List<Long> addItems = new ArrayList<>(newItems);
        List<Long> delItems = new ArrayList<>(oldItems);
        delItems.removeAll(newItems);
        addItems.removeAll(oldItems);
        this.updateItemToEntForAdjustItem(addItems, delItems);
        this.updateBaseSummary(stdItemF7PermIds);
        // The summary and item labels are redrawn before caching, so the cached entry data and the
        // refreshed grid match the updated item rows.
        this.drawAllItemLabel(stdItemF7PermIds);
        this.cacheEntryData(this.getView());
        this.refreshGridByInvokeAction(this.getView());
    }

    private void doUpdateSalaryGrades(List<Long> newItems, List<Long> oldItems, HasPermIdResult stdItemF7PermIds) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // The helper gets both lists and works out grade additions and removals itself. This path
        // then redraws the views, caches and refreshes in the same order as the other update
        // paths.
        SalaryStandardPageInteractionHelper.updateSalaryGradeToEnt(model, newItems, oldItems);
        this.getView().updateView("gradeentry");
        this.getView().updateView("salarystddata_a");
        this.getView().updateView("contrastsumdata");
        this.cacheEntryData(this.getView());
        this.refreshGridByInvokeAction(this.getView());
        this.setGradeCountInfo();
        this.updateBaseSummary(SalaryStdItemHelper.getStdItemF7PermIds());
    }

    private void doUpdateSalaryRanks(List<Long> newItems, List<Long> oldItems, HasPermIdResult stdItemF7PermIds) {
        // Turns the new rank ids into an id-to-order map. Ranks chosen in the list pop-up are then
        // written with the STANDARD label, and the grid is always refreshed.
        Map<Long, Integer> rankIdOrderMap = SalaryStandardPageInteractionHelper.getGradeRankOrder(newItems);
        this.updateSalaryRankToEnt(rankIdOrderMap, SalaryRankLabelEnum.STANDARD.getCode(), true);
        this.setRankCountInfo();
        this.updateBaseSummary(SalaryStdItemHelper.getStdItemF7PermIds());
    }

    /**
     * Used for the item property form. The returned entities hold full item settings, not just
     * ids, so after adding and removing rows every item is also updated from its entity.
     */
    private void doUpdateSalaryItems(List<SalaryStdItemEntity> newAllItemEntityList) {
        // Passing null for the permission result here, and to the summary and label calls below,
        // gives a different item list than the id-based path, which passes fetched permission ids.
        List<SalaryStdItemEntity> oldAllItemEntityList = this.getAllItemEntityList(null);
        List<Long> newItemIds = this.getItemIdFromEntity(newAllItemEntityList);
        List<Long> oldItemIds = this.getItemIdFromEntity(oldAllItemEntityList);
        List<Long> addItems = new ArrayList<>(newItemIds);
        List<Long> delItems = new ArrayList<>(oldItemIds);
        delItems.removeAll(newItemIds);
        addItems.removeAll(oldItemIds);
        this.updateItemToEntForItemProp(newAllItemEntityList, addItems, delItems);
        this.updateBaseSummary(null);
        this.drawAllItemLabel(null);
        this.cacheEntryData(this.getView());
        this.refreshGridByInvokeAction(this.getView());
    }

    private void updateItemToEntForAdjustItem(List<Long> addItems, List<Long> delItems) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Deletion runs before addition. Each step is skipped when its list is empty, so an
        // unchanged selection only reindexes and redraws.
        if (!delItems.isEmpty()) {
            SalaryStandardPageInteractionHelper.deleteItemEnt(model, delItems);
        }
        if (!addItems.isEmpty()) {
            SalaryStandardPageInteractionHelper.batchAddNewSalaryStdItems(model, addItems);
        }
        // Item row indexes are renumbered after rows are removed or inserted, so the index
        // sequence stays continuous.
        SalaryStandardPageInteractionHelper.resetSalaryStdItemsIndex(this.getModel().getDataEntity(true).getDynamicObjectCollection("salarystditem"));
        this.getView().updateView("salarystditem");
        this.getView().updateView("salarystddata_a");
    }

    private void updateItemToEntForItemProp(List<SalaryStdItemEntity> newAllItemEntityList, List<Long> addItems, List<Long> delItems) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        if (!delItems.isEmpty()) {
            SalaryStandardPageInteractionHelper.deleteItemEnt(model, delItems);
        }
        if (!addItems.isEmpty()) {
            SalaryStandardPageInteractionHelper.batchAddNewSalaryStdItems(model, addItems);
        }
        // Runs after add and delete, so newly added rows exist before their properties are copied
        // from the returned entities.
        SalaryStandardPageInteractionHelper.batchUpdateSalaryStdItems(model, newAllItemEntityList);
        SalaryStandardPageInteractionHelper.resetSalaryStdItemsIndex(this.getModel().getDataEntity(true).getDynamicObjectCollection("salarystditem"));
        this.getView().updateView("salarystditem");
        this.getView().updateView("salarystddata_a");
    }

    private void openSalaryItemGradeRankF7(String entityNumber, Object[] pkIds) {
        String sourceParam = entityNumber;
        String otherCountParam1 = "";
        String otherCountValue1 = "";
        String otherCountParam2 = "";
        String otherCountValue2 = "";
        String otherCountParam3 = "";
        String otherCountValue3 = "";
        // Counts of the current item, grade and rank rows are gathered up front. Each pop-up
        // receives the counts of the other dimensions as custom parameters.
        String itemCount = String.valueOf(this.getModel().getEntryRowCount("salarystditem"));
        String gradeCount = String.valueOf(this.getModel().getEntryRowCount("gradeentry"));
        String rankCount = String.valueOf(this.getModel().getEntryRowCount("rankentry"));
        String spItemCount = String.valueOf(SalaryStdItemHelper.getSpecialItemCount(this.getModel().getEntryEntity("salarystditem")));
        // Passing false asks the helper for the special-rank count rather than the standard one.
        // It is used only for the rank pop-up below.
        String spRankCount = String.valueOf(GradeRankHelper.getStandardOrSpecialRankCount(this.getModel().getEntryEntity("rankentry"), false));
        QFilter filter = null;
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // Country and creating organisation of the standard narrow the pop-up lists through the
        // filters built below.
        long countryId = dataEntity.getLong("country.id");
        long orgId = dataEntity.getLong("createorg.id");
        if ("hsbs_standarditem".equals(entityNumber)) {
            sourceParam = "hsbs_standarditem";
            otherCountParam1 = "salarygradecount";
            otherCountValue1 = gradeCount;
            otherCountParam2 = "salaryrankcount";
            otherCountValue2 = rankCount;
            otherCountParam3 = "salaryitemcount";
            // For items, the third parameter carries the count of special items rather than the
            // total item count.
            otherCountValue3 = spItemCount;
            filter = SalaryStdItemHelper.getSalaryItemF7ListFilter(countryId, orgId, SalaryItemLabelEnum.STANDARD.getCode());
        } else if ("hsbs_salarygrade".equals(entityNumber)) {
            sourceParam = "hsbs_salarygrade";
            otherCountParam1 = "salaryitemcount";
            otherCountValue1 = itemCount;
            otherCountParam2 = "salaryrankcount";
            otherCountValue2 = rankCount;
            // Grades send only two count parameters. The third name and value stay empty strings
            // and are still set below.
            filter = GradeRankHelper.getSalaryGradeF7ListFilter(countryId, orgId);
        } else if ("hsbs_salaryrank".equals(entityNumber)) {
            sourceParam = "hsbs_salaryrank";
            otherCountParam1 = "salaryitemcount";
            otherCountValue1 = itemCount;
            otherCountParam2 = "salarygradecount";
            otherCountValue2 = gradeCount;
            otherCountParam3 = "salaryrankcount";
            otherCountValue3 = spRankCount;
            filter = GradeRankHelper.getSalaryRankF7ListFilter(countryId, orgId, "STANDARD");
        }
        // Multi-select list pop-up. Its form id is then replaced by hsbs_standarditemf7list, while
        // the entity number stays both the source flag parameter and the close-callback action id.
        ListShowParameter f7 = ShowFormHelper.createShowListForm(entityNumber, true);
        if (filter != null) {
            f7.getListFilterParameter().setFilter(filter);
        }
        f7.setCloseCallBack(new CloseCallBack(this, entityNumber));
        f7.setFormId("hsbs_standarditemf7list");
        f7.setCustomParam(sourceParam, "true");
        f7.setCustomParam(otherCountParam1, otherCountValue1);
        f7.setCustomParam(otherCountParam2, otherCountValue2);
        f7.setCustomParam(otherCountParam3, otherCountValue3);
        f7.setSelectedRows(pkIds);
        this.getView().showForm(f7);
    }

    /**
     * Public so the calculation can be run against another form view. With needRefresh false it
     * only recalculates; with true it also caches and pushes a grid refresh.
     */
    public void doStdGridCalc(boolean needRefresh, IFormView formView) {
        this.doCalc(formView);
        if (needRefresh) {
            this.cacheEntryData(formView);
            this.refreshGridByInvokeAction(formView);
        }
    }

    private void refreshGridByInvokeAction(IFormView mainPage) {
        // The setting page's id is kept in the main page's cache under the setting form key. The
        // refresh is skipped when that page is not open or its data has not loaded yet.
        String settingPageId = mainPage.getPageCache().get("hcdm_standardsettingform");
        IFormView displaySetView = mainPage.getView(settingPageId);
        if (displaySetView != null && displaySetView.getModel().isDataLoaded()) {
            displaySetView.invokeOperation("donothing_refreshtable");
            // Invoking the operation on the child view alone is not enough. sendFormAction sends
            // its queued actions back through the main page.
            mainPage.sendFormAction(displaySetView);
        }
    }

    @Override
    protected void initPage() {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Grade and rank counts are reset to zero before they are rebuilt by the setters below, so
        // a page reinitialised after a type change starts from empty counts.
        this.getModel().setValue("salarygradecount", 0);
        this.getModel().setValue("salaryrankcount", 0);
        HasPermIdResult stdItemF7PermIds = SalaryStdItemHelper.getStdItemF7PermIds();
        this.initBaseinfoCfg();
        this.drawAllItemLabel(stdItemF7PermIds);
        this.setGradeCountInfo();
        this.isUseSalaryRank(true, stdItemF7PermIds);
        this.setRankCountInfo();
        this.setMonetaryCurUnit();
        this.isUseSalaryCount(true, stdItemF7PermIds);
        // The type is read after the generic setup, and its defaults are applied before the
        // summary and grid are built, so they reflect the type-specific values.
        SalaryStandardTypeEnum typeEnum = SalaryStandardTypeEnum.getFromCode((String) model.getValue("type"));
        this.setDefaultValueByType(typeEnum);
        this.setVisibleInfoByType(typeEnum);
        this.updateBaseSummary(stdItemF7PermIds);
        this.openSalaryStandardSettingGrid();
    }

    private void initBaseinfoCfg() {
        // The base-info section is expanded when any required-field check fails and collapsed when
        // all of them pass or there are no results, so missing input is visible when the page
        // opens.
        Container container = this.getControl(SalaryStandardDesignEdit.AP_BASEINFO_CFG);
        List<ValidateResult> mustInputValidate = this.mustInputValidate(null);
        for (ValidateResult validateResult : mustInputValidate) {
            if (!validateResult.isSuccess()) {
                container.setCollapse(false);
                return;
            }
        }
        container.setCollapse(true);
    }

    /**
     * 设置类型默认值：宽带类型默认启用薪档，薪点类型计算方式取字段默认值
     */
    private void setDefaultValueByType(SalaryStandardTypeEnum typeEnum) {
        if (typeEnum == SalaryStandardTypeEnum.BROADBAND) {
            // BIZTYPE_SALARY holds "1", the value written into the rank-usage field for broadband
            // standards.
            getModel().setValue("isusesalaryrank", BIZTYPE_SALARY);
        }
        if (typeEnum == SalaryStandardTypeEnum.SALARYCOUNT) {
            ComboEdit calcCombo = this.getControl("calcmethod");
            // When the calculation-method control is missing, no default is set. The model field
            // is left as it is.
            if (SWCObjectUtils.isEmpty(calcCombo)) {
                return;
            }
            ComboProp calcProp = (ComboProp) calcCombo.getProperty();
            getModel().setValue("calcmethod", calcProp.getDefValue());
        }
    }

    @Override
    protected void veriDataIntegrityInCurrentPage(BeforeDoOperationEventArgs args) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // Validates an entity built from the full model data entity, including entries, against
        // the tree used before moving to the next step. Failures are reported, and the operation
        // may be cancelled, through showErrorResults.
        SalaryStandardEntryData entryData = EntityConverter.fetchEntityFromModel(dataEntity);
        ValidateContext<SalaryStandardEntryData> validateContext = new ValidateContext<>(entryData);
        ValidatorTree tree = StdValidatorHelper.getToNextValidatorTreeForDesign(validateContext, entryData);
        ValidatorAdapter adapter = ValidatorAdapter.build(validateContext, tree);
        adapter.validate();
        List<ValidateResult> results = adapter.getValidateContext().getResults();
        this.showErrorResults(results, args);
    }

    @Override
    protected void doBeforeSave(BeforeDoOperationEventArgs args) {
        super.doBeforeSave(args);
        FormOperate source = (FormOperate) args.getSource();
        // The ignoreCalc option skips recalculation only when it is exactly the string "true". A
        // missing option or any other value still recalculates.
        String ignoreCalc = (String) source.getOption().getVariables().get("ignoreCalc");
        if (!StringUtils.equals(ignoreCalc, Boolean.TRUE.toString())) {
            // Recalculation with refresh runs before the required-field checks, so validation sees
            // computed values.
            this.doStdGridCalc(true, this.getView());
        }
        List<ValidateResult> results = this.mustInputValidate(source.getOperateKey());
        this.showErrorResults(results, args);
    }

    @Override
    protected void doRefreshChildPage(AfterDoOperationEventArgs args) {
        // After an operation the rank and count sections, the grade and rank counts and the
        // setting grid are rebuilt from the model again.
        HasPermIdResult stdItemF7PermIds = SalaryStdItemHelper.getStdItemF7PermIds();
        this.isUseSalaryRank(true, stdItemF7PermIds);
        this.isUseSalaryCount(true, stdItemF7PermIds);
        this.setGradeCountInfo();
        this.setRankCountInfo();
        this.openSalaryStandardSettingGrid();
    }

    private List<ValidateResult> mustInputValidate(String opName) {
        // Builds the entry data from the current model and runs only the required-field validator
        // tree for the design step. It returns every result, both passing and failing.
        SalaryStandardEntryData entryData = EntityConverter.fetchEntityFromModel(this.getModel().getDataEntity(true));
        ValidateContext<SalaryStandardEntryData> validateContext = new ValidateContext<>(entryData);
        ValidatorTree tree = StdValidatorHelper.getMustInputValidatorTreeForDesign(validateContext);
        ValidatorAdapter adapter = ValidatorAdapter.build(validateContext, tree);
        adapter.validate();
        return adapter.getValidateContext().getResults();
    }

    private void doBeforeCal(BeforeDoOperationEventArgs args) {
        SalaryStandardEntryData entryData = EntityConverter.fetchEntityFromModel(this.getModel().getDataEntity(true));
        ValidateContext<SalaryStandardEntryData> validateContext = new ValidateContext<>(entryData);
        // Uses the calculation validator tree, which is separate from the required-field and
        // next-step trees used elsewhere in this class.
        ValidatorTree tree = StdValidatorHelper.getValidatorTreeForCal(validateContext);
        ValidatorAdapter adapter = ValidatorAdapter.build(validateContext, tree);
        adapter.validate();
        List<ValidateResult> results = adapter.getValidateContext().getResults();
        this.showCalErrorResults(results, args);
    }

    private void showCalErrorResults(List<ValidateResult> results, BeforeDoOperationEventArgs args) {
        List<String> allWorningMsg = new ArrayList<>(10);
        for (ValidateResult result : results) {
            if (!result.isSuccess()) {
                ErrorLevel level = result.getLevel();
                // A fatal error cancels the operation and shows each of its messages as its own
                // notification. Any other level counts as a warning and does not stop the
                // operation.
                if (ErrorLevel.FatalError.equals(level)) {
                    args.setCancel(true);
                    for (String msg : result.getErrorList()) {
                        this.getView().showErrorNotification(msg);
                    }
                } else {
                    allWorningMsg.addAll(result.getErrorList());
                }
            }
        }
        // All warnings are gathered into one result form, shown after the loop. Warnings are still
        // shown when a fatal error has already cancelled the operation.
        if (!allWorningMsg.isEmpty()) {
            FormShowParameter operationResultParameter = SWCShowFormServiceHelper.getOperationResultParameter(ResManager.loadKDString("保存并计算", "SalaryStandardDesignEdit_7", "swc-hcdm-formplugin", new Object[0]),
                    ResManager.loadKDString("标准表设置存在未填写内容。", "SalaryStandardDesignEdit_8", "swc-hcdm-formplugin", new Object[0]), allWorningMsg);
            this.getView().showForm(operationResultParameter);
        }
    }

    @Override
    public void updateCalcType(String calcType, IFormView mainPage) {
        IDataModel model = mainPage.getModel();
        // The calculation method is written to the main page's model, but the rebuilt entry data
        // is cached under this view's page id.
        model.setValue("calcmethod", calcType);
        SalaryStandardEntryData entryData = EntityConverter.fetchEntityFromModel(model.getDataEntity(true));
        // Editing is turned off in the cached parameters when the child page is in VIEW status (0)
        // and on otherwise (1).
        entryData.getViewControlParam().setCanEdit(OperationStatus.VIEW.equals(this.getChildStatus(this.getView())) ? 0 : 1);
        SalaryStandardCacheHelper.putEntryData(this.getView().getPageId(), entryData);
    }

    @Override
    protected void showWarningConfirmForm(List<String> allWarningMsg, BeforeDoOperationEventArgs args) {
        // The confirmation form closes back to this plugin with CALLBACKID_HASEMPTYSTDSET, and
        // closedCallBack hands that to confirmIsContinue to decide whether to carry on.
        FormShowParameter operationResultParameter = SWCShowFormServiceHelper.getOperationConfirmParameter(new CloseCallBack(this, SalaryStandardDesignEdit.CALLBACKID_HASEMPTYSTDSET), ResManager.loadKDString("标准表设置", "SalaryStandardDesignEdit_9", "swc-hcdm-formplugin", new Object[0]),
                ResManager.loadKDString("标准表设置存在未填写内容，是否继续？", "SalaryStandardDesignEdit_5", "swc-hcdm-formplugin", new Object[0]), allWarningMsg, true);
        this.getView().showForm(operationResultParameter);
    }
}
