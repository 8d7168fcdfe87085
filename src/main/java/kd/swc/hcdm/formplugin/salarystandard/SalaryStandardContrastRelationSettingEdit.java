/*
 * Drives the contrast-relation page of a salary standard editor: the user picks contrast position
 * properties in an F7 list, the pick is compared with the properties already on the form, and the
 * relation label and contrast grid are redrawn. If a pick would drop existing properties, the new
 * ids are first stored in the tempcontrastps field and a confirm dialog is shown. The confirm
 * callback reads that field back, applies it and then clears it. Saving runs the required contrast
 * validators, then merges the contrast summary rows with the current properties and writes them
 * back to the page.
 */
package kd.swc.hcdm.formplugin.salarystandard;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.sdk.swc.hcdm.common.dto.stdtab.ContrastRowDataEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStandardEntryData;
import kd.swc.hcdm.business.domain.salarystandard.ContrastRelationSettingGridHelper;
import kd.swc.hcdm.business.domain.salarystandard.EntityConverter;
import kd.swc.hcdm.business.domain.salarystandard.StdValidatorHelper;
import kd.swc.hcdm.business.domain.salarystandard.constraint.DeleteResult;
import kd.swc.hcdm.business.domain.salarystandard.constraint.StandardTabConstrainManager;
import kd.swc.hcdm.business.domain.salarystandard.helper.ContrastDataHelper;
import kd.swc.hcdm.business.domain.salarystandard.helper.SalaryStandardPageInteractionHelper;
import kd.swc.hcdm.business.domain.salarystandard.validator.ValidatorAdapter;
import kd.swc.hcdm.business.domain.salarystandard.validator.bean.ValidateContext;
import kd.swc.hcdm.business.domain.salarystandard.validator.bean.ValidateResult;
import kd.swc.hcdm.business.domain.salarystandard.validator.bean.ValidatorTree;
import kd.swc.hcdm.formplugin.salarystandard.limit.StdTableDataLimitUtil;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;

/**
 * 设置对照关系
 *
 */
public final class SalaryStandardContrastRelationSettingEdit extends AbstractSalaryStandardEdit {

    private static final Log logger = LogFactory.getLog(SalaryStandardContrastRelationSettingEdit.class);

    /**
     * Links the delete confirm dialog raised in confirmToSetContrastps to
     * setContrastpsAfterConfirm.
     */
    private static final String CONFIRM_CALLBACKID_ISDELETE_CONTRASTPS = "confirm_callbackid_isdeleteContrastps";
    /**
     * Action id for closing the property F7, which routes the selection to confirmToSetContrastps.
     */
    private static final String CLOSECALLBACK_ACTIONID_OBJECTTYPEF7 = "closecallback_actionid_objecttypef7";
    private static final String CALBACKID_STDGRADERANKFORM = "calbackid_stdgraderankform";
    /**
     * Close-callback id of the warning confirm form, which leads to confirmIsContinue.
     */
    private static final String CALLBACKID_NONECONTRASTDATA = "calbackid_nonecontrastdata";
    private static final String CALLBACKID_CONTRASTDATA_OVER_ALL_GRADE = "callbackid_contrastdata_over_all_grade";

    /**
     * 职务序列字段key
     */
    private static final String JOBSCM_FIELD_KEY = "jobscm";
    private static final String JOBSCM_FLEX_KEY = "jobscmflex";

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // The base class handles its own callback ids first; ids not matched here fall through
        // with no effect.
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();

        switch (callBackId) {
            case CONFIRM_CALLBACKID_ISDELETE_CONTRASTPS: {
                setContrastpsAfterConfirm(event);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        super.propertyChanged(evt);
        String propertyName = evt.getProperty().getName();

        switch (propertyName) {
            // A change of the job sequence field reopens the contrast grid so it is rebuilt from
            // the new value.
            case JOBSCM_FIELD_KEY: {
               super.openContrastSetGrid();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();

        switch (operateKey) {
            // This operation only opens the F7; the properties change later, when the F7 closes
            // and closedCallBack runs.
            case "donothing_addcontrastps": {
                openContrastpsF7();
                break;
            }
            default:
                break;
        }

    }

    /**
     * 确认删除后按暂存的选择更新对照岗位属性
     */
    private void setContrastpsAfterConfirm(MessageBoxClosedEvent event) {
        MessageBoxResult result = event.getResult();

        // Only Yes or OK applies the stored selection; any other result drops it, and the
        // properties stay as they were.
        if (MessageBoxResult.Yes.equals(result) || MessageBoxResult.OK.equals(result)) {

            // 原有的
            List<Long> oldIds = getAllContrastpsIds();

            Object tempcontrastps = getModel().getValue("tempcontrastps");
            // tempcontrastps is expected to hold a multi-basedata collection, as written by
            // confirmToSetContrastps.
            DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection)tempcontrastps;
            MulBasedataProp prop = new MulBasedataProp();
            // A fresh MulBasedataProp is used only to pull the referenced primary keys out of that
            // collection.
            List<Object> cols = prop.getRefBasedataPkValues(dynamicObjectCollection);
            List<Long> newIds = new ArrayList<>(cols.size());
            // The keys are cast to Long, matching the ids returned by getAllContrastpsIds.
            cols.forEach(id -> newIds.add((Long) id));
            doUpdateContrastps(newIds, oldIds);
        }
        // Cleared on every path, so a later confirm cannot reapply a selection that was already
        // used or declined.
        getModel().setValue("tempcontrastps", null);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();

        switch (actionId) {
            case CLOSECALLBACK_ACTIONID_OBJECTTYPEF7: {
                confirmToSetContrastps(event);
                break;
            }
            case CALLBACKID_NONECONTRASTDATA: {
                // 存在未填写内容时确认是否继续
                confirmIsContinue(event);
                break;
            }
            default:
                break;
        }
    }


    /**
     * 用于处理选择了合适对照岗位属性后弹框提示
     */
    private void confirmToSetContrastps(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        // If the F7 returns anything other than a row collection, for example null when closed
        // without a choice, nothing changes.
        if (returnData instanceof ListSelectedRowCollection) {
            String confirmMsg = ResManager.loadKDString("删除后，对应属性列及所填充的属性值将同步删除，确认继续？",
                    "SalaryStandardContrastRelationSettingEdit_2", "swc-hcdm-formplugin", new Object[0]);

            // 原有的
            List<Long> oldIds = getAllContrastpsIds();
            // 新选择的
            List<Long> newIds = getReturnDataIds((ListSelectedRowCollection) returnData);

            // When the property-count check fails, the selection is dropped before it is stored,
            // so no confirm can apply it.
            if (!StdTableDataLimitUtil.checkStep3PropCount(this.getView(), newIds.size())){
                return;
            }

            // Stored before the branch because the confirm path reads the selection back from this
            // field after the dialog closes.
            getModel().setValue("tempcontrastps", newIds.toArray());
            // Keeping every old id means nothing is deleted, so no confirm is needed. Example: old
            // [1,2] and new [2,1,3] updates at once, but new [1,3] asks first because 2 would go.
            if (new HashSet<>(newIds).containsAll(oldIds)) {
                doUpdateContrastps(newIds, oldIds);
            } else {
                this.getView().showConfirm(confirmMsg, MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(CONFIRM_CALLBACKID_ISDELETE_CONTRASTPS));
            }
        }
    }

    /**
     * 实际进行岗位属性和属性值的更新逻辑
     */
    private void doUpdateContrastps(List<Long> newIds, List<Long> oldIds) {
        // 需要从界面新增的
        List<Long> addIds = Lists.newArrayListWithExpectedSize(10);

        // Diff of old and new ids. Example: old [1,2,3] and new [3,4] gives delIds [1,2] and
        // addIds [4]. remove takes a Long, so it removes by value and not by index.
        List<Long> delIds = new ArrayList<>(oldIds);
        for (Long newId : newIds) {
            if (delIds.contains(newId)) {
                delIds.remove(newId);
            } else {
                addIds.add(newId);
            }
        }
        // The impact of the deletion is worked out before the entries are removed, because
        // beforeDeleteContrastps reads the contrastps entries still on the model.
        if (!CollectionUtils.isEmpty(delIds)) {
            // 计算并删除受影响的对照数据
            DeleteResult deleteResult = beforeDeleteContrastps(delIds);
            // A null result means no contrast data needs deleting, and only the property entries
            // are changed.
            if (deleteResult != null) {
                doDeleteContrastData(deleteResult);
            }
        }
        updateContrastpsToEnt(addIds, delIds);
        // 刷新对照关系展示
        drawContrastRelationLabel();
        // Redrawn after the entries change, so the label and grid match the new property list.
        openContrastSetGrid();

    }

    private void updateContrastpsToEnt(List<Long> addIds, List<Long> delIds) {
        String entryEntityName = "contrastps";
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        // Deletions run before additions. The index reset afterwards makes the remaining and new
        // entries number consecutively.
        if (!delIds.isEmpty()) {
            // 更新UI上实体
            SalaryStandardPageInteractionHelper.deleteContrastpsEnt(this.getView(), delIds);
        }
        if (!addIds.isEmpty()) {
            // 更新UI上实体
            SalaryStandardPageInteractionHelper.batchAddNewdeleteContrastpsEnt(model, addIds);
        }

        // 重置序号
        SalaryStandardPageInteractionHelper
                .resetContrastpsIndex(getModel().getDataEntity(true).getDynamicObjectCollection(entryEntityName));
        this.getView().updateView(entryEntityName);
        // The summary entry is refreshed as well, since deleting contrast data can change its
        // rows.
        this.getView().updateView("contrastsumdata");
    }

    private void openContrastpsF7() {
        List<Long> allContrastpsIds = getAllContrastpsIds();
        // A null id list stops the F7 from opening.
        if (allContrastpsIds == null) {
            return;
        }
        Object[] pkIds = allContrastpsIds.toArray();
        // The current property ids and an empty extra filter list are passed to getF7 for the
        // contrast property configuration list.
        ListShowParameter f7 = this.getF7("hcdm_contrastpropconf", pkIds, getIgnoreContsFilter());
        f7.setFormId("hcdm_contrastpropf7list");
        f7.setCustomParam("hcdm_contrastpropconf", "true");
        // Narrows the list to properties whose isstdcontrastprop flag is "1".
        f7.getListFilterParameter().getQFilters().add(new QFilter("isstdcontrastprop", "=", "1"));
        f7.setCloseCallBack(new CloseCallBack(this, CLOSECALLBACK_ACTIONID_OBJECTTYPEF7));

        this.getView().showForm(f7);
    }

    /**
     * 对照岗位属性选择不加额外过滤
     */
    private List<QFilter> getIgnoreContsFilter() {
        // An empty list, so the F7 gets no filter beyond the flag added in openContrastpsF7.
        return Collections.emptyList();
    }

    @Override
    protected int getIndex() {
        // Identifies this page to the base editor as index 3.
        return 3;
    }

    @Override
    protected void initPage() {
        // 刷新对照关系展示
        drawContrastRelationLabel();
        // Row indexes are fixed before the grid opens, so the grid is built from sequential
        // positions.
        resetContrastRowIndex();
        super.openContrastSetGrid();
    }

    /**
     * 修正对照汇总表格的行序号
     */
    private void resetContrastRowIndex() {
        String sumGridId = "contrastsumdata";
        DynamicObjectCollection contrastsumdata = getModel().getEntryEntity(sumGridId);
        boolean hasReset = false;
        // Each row's sumrowindex is made equal to its position. Example: stored indexes 0, 2, 3
        // become 0, 1, 2.
        for (int i = 0; i < contrastsumdata.size(); i++) {
            DynamicObject row = (DynamicObject) contrastsumdata.get(i);
            if (row.getInt("sumrowindex") != i) {
                row.set("sumrowindex", i);
                hasReset = true;
            }
        }
        // The entry cache is written once, and only if some index actually changed.
        if (hasReset) {
            getModel().updateEntryCache(contrastsumdata);
        }
    }

    @Override
    protected void doBeforeSave(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();

        DynamicObject dataEntity = getModel().getDataEntity(true);
        SalaryStandardEntryData tab = EntityConverter.fetchEntityFromModel(dataEntity);

        // Uses the required-only contrast validator tree, unlike the fuller tree used in
        // veriDataIntegrityInCurrentPage.
        ValidateContext<SalaryStandardEntryData> validateContext = new ValidateContext(tab);
        ValidatorTree tree = StdValidatorHelper.getMustValidatorTreeForContrast(validateContext);
        ValidatorAdapter adapter = ValidatorAdapter.build(validateContext, tree);
        adapter.validate();
        List<ValidateResult> results = adapter.getValidateContext().getResults();
        showErrorResults(results, args);

        // args.cancel is read after showErrorResults, so a failed validation skips the merge and
        // write-back.
        if (!args.cancel){
            // 如果校验通过同时补全对照汇总表数据
            List<ContrastRowDataEntity> rowDatas = tab.getContrastRowEntities();
            int oldRowCount = rowDatas.size();

            // Summary rows are merged with the current properties, and the result goes both to the
            // page entries and into tab.
            List<ContrastRowDataEntity> mergeResult = ContrastDataHelper.mergeContrastData(rowDatas, tab.getContrastPropEntities());
            ContrastRelationSettingGridHelper.updateToParentEntry(mergeResult, getView(),  true, tab.getContrastPropEntities());
            tab.buildContrastRowData(mergeResult);
            // Example: 4 rows before the merge and 6 after reopens the whole grid. With an
            // unchanged count, updateToParentEntry has already written the values.
            boolean rowCountChanged = mergeResult.size() != oldRowCount;
            // 更新汇总列表
            if (rowCountChanged) {
                // 行数发生变化 整个列表重刷
                openContrastSetGrid();
            }
        }

    }

    @Override
    protected void veriDataIntegrityInCurrentPage(BeforeDoOperationEventArgs args) {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        SalaryStandardEntryData entryData = EntityConverter.fetchEntityFromModel(dataEntity);
        ValidateContext<SalaryStandardEntryData> validateContext = new ValidateContext(entryData);
        // Runs the full contrast validator tree and reports its results the same way as the save
        // check.
        ValidatorTree tree = StdValidatorHelper.getValidatorTreeForContrast(validateContext);
        ValidatorAdapter adapter = ValidatorAdapter.build(validateContext, tree);
        adapter.validate();
        List<ValidateResult> results = adapter.getValidateContext().getResults();
        showErrorResults(results, args);
    }

    @Override
    protected void doRefreshChildPage(AfterDoOperationEventArgs args) {
        // 刷新对照关系展示
        drawContrastRelationLabel();
        super.openContrastSetGrid();
    }

    private DeleteResult beforeDeleteContrastps(List<Long> delIds) {
        // An empty deletion list yields null, which doUpdateContrastps treats as nothing to
        // delete.
        if (CollectionUtils.isEmpty(delIds)) {
            return null;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        // 根据界面上的数据计算删除对照岗位属性的影响
        SalaryStandardEntryData tabObj = EntityConverter.fetchEntityFromModelWithEntryName(dataEntity,
                new String[]{"appliedrange", "contrastps", "contrastsumdata"});
        StandardTabConstrainManager constrainManager = new StandardTabConstrainManager();
        // Works out which contrast data the removed property ids affect, given the country,
        // applied ranges, current properties and summary rows.
        DeleteResult deleteResult = constrainManager.calcDeleteByRemovedContrastProp(tabObj.getStdBaseEntity().getCountryId(),
                tabObj.getAppliedRangeEntities(), tabObj.getContrastPropEntities(), tabObj.getContrastRowEntities(), delIds);
        // The result is serialized to JSON for the debug log.
        logger.debug("calcDeleteByRemovedContrastProp result: deleteResult = {}", JSON.toJSONString(deleteResult));
        return deleteResult;
    }

    @Override
    protected void showWarningConfirmForm(List<String> allWarningMsg, BeforeDoOperationEventArgs args) {
        // Lists the collected warning messages under this page's title and question. Closing the
        // form returns through CALLBACKID_NONECONTRASTDATA to confirmIsContinue.
        FormShowParameter operationResultParameter = SWCShowFormServiceHelper.getOperationConfirmParameter(
                new CloseCallBack(this, CALLBACKID_NONECONTRASTDATA),
                ResManager.loadKDString("设置对照关系", "SalaryStandardContrastRelationSettingEdit_0", "swc-hcdm-formplugin", new Object[0]),
                ResManager.loadKDString("设置对照关系存在未填写内容，确认是否继续？", "SalaryStandardContrastRelationSettingEdit_1", "swc-hcdm-formplugin", new Object[0]),
                allWarningMsg, true);
        this.getView().showForm(operationResultParameter);
    }

}
