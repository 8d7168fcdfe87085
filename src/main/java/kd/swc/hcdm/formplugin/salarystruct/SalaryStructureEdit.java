/*
 * Edits a salary structure, whose entry rows each hold one standard pay item, and keeps those rows
 * in step with a multi-select item list. The "newentry_base" operation is replaced by a list
 * dialog that is preselected with the current items. When the dialog closes, the returned ids are
 * diffed against the rows: missing items are deleted and new ones appended. On save or submit, if
 * the structure is already referenced in T_HCDM_STDSCMSTRUCTURE and its item set has changed, the
 * operation is cancelled and a tip is shown. The tip's confirm callback then re-invokes the same
 * operation with an "isAfterConfirm" option so that the check is skipped the second time. Country
 * changes and the item F7 lookup are filtered and validated through CountryHelper.
 */
package kd.swc.hcdm.formplugin.salarystruct;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hcdm.business.domain.country.CountryHelper;
import kd.swc.hcdm.business.domain.country.CountryPolicy;
import kd.swc.hcdm.business.domain.country.CountryRefChanged;
import kd.swc.hcdm.common.enums.HCDMErrInfoEnum;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCDbUtil;

/**
 * Description: hcdm_salarystructure 薪酬结构表单插件
 *
 */
public final class SalaryStructureEdit extends AbstractFormPlugin implements BeforeF7SelectListener, RowClickEventListener,
    SelectRowsEventListener, CountryRefChanged {

    /**
     * 薪酬项，实体属性名
     */
    private static final String STANDARDITEM = "standarditem";
    /**
     * 新增标准薪酬项，窗口回调ID
     */
    private static final String CLOSECALLBACK_ACTIONID_NEWENTRY = "closecallback_actionid_newentry";

    /**
     * This is the callback id of the "items changed" tip raised by checkReferenceByScm.
     */
    private static final String CONFIRMCALLBACK_ACTIONID_TIP = "confirmcallback_actionid_tip";

    /**
     * This page-cache key holds the operation key (save or submit) to re-invoke after the tip is
     * closed.
     */
    private static final String CONFIRMCALLBACK_ACTION_OP = "confirmcallback_action_op";

    @Override
    public void registerListener(final EventObject eventObject) {
        super.registerListener(eventObject);
        // Only the standarditem field gets the F7 filter hook.
        this.addBeforeF7SelectListener(STANDARDITEM);
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "newentry_base":
                // The platform's own new-row operation is always cancelled, so rows are only added
                // through the list dialog and its close callback.
                args.setCancel(true);
                this.newEntryBase(args);
                break;
            case "save":
            case "submit":
                // The option variable is present only on the re-invoked operation. For that run
                // the reference check is skipped and the save goes ahead.
                if (!formOperate.getOption().tryGetVariableValue("isAfterConfirm", new RefObject<>())
                    && this.checkReferenceByScm(operateKey)) {
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 检查是否被薪资标准结构引用（根据标准薪酬项生成），若改变了薪酬项发出提示
     * 
     * @param opKey
     * @return boolean
     */
    private boolean checkReferenceByScm(String opKey) {
        // A zero id means the structure has never been saved, so nothing can reference it yet.
        long id = this.getModel().getDataEntity().getLong("id");
        if (id == 0) {
            return false;
        }
        String sql = "SELECT COUNT(1) FCOUNTA FROM T_HCDM_STDSCMSTRUCTURE WHERE FBASEDATAID = ?";
        // The count query returns a single row. The loop keeps the last value and stays 0 when
        // there are no rows.
        int refCount = (Integer)SWCDbUtil.query(new DBRoute("swc"), sql, new Object[] {id}, rs -> {
            int count = 0;
            while (rs.next()) {
                count = rs.getInt("FCOUNTA");
            }
            return count;
        });
        // A structure with no references is saved without any tip.
        if (refCount <= 0) {
            return false;
        }
        // 薪酬结构包含的薪酬项
        String sql2 = "SELECT FSTANDARDITEMID FROM T_HCDM_SLYSTRUCTUREENT WHERE FID = ?";
        // The item ids come from the stored entry table, so they reflect the last saved state and
        // not unsaved edits.
        List<Long> itemIds = (List<Long>)SWCDbUtil.query(new DBRoute("swc"), sql2, new Object[] {id}, rs -> {
            List<Long> itemId = new ArrayList<>(16);
            while (rs.next()) {
                itemId.add(rs.getLong("FSTANDARDITEMID"));
            }
            return itemId;
        });
        // 当前实体包含的薪酬项
        boolean isModify = false;
        DynamicObjectCollection dyColl = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // 数量或薪酬项id发生任一变化均需提示
        if (dyColl.size() == itemIds.size()) {
            for (DynamicObject dyObj : dyColl) {
                if (!itemIds.contains(dyObj.getLong("standarditem.id"))) {
                    isModify = true;
                    break;
                }
            }
        } else {
            isModify = true;
        }
        if (!isModify) {
            return false;
        }
        String tips =
            ResManager.loadKDString("当前“定调薪项目”范围发生变动，请及时调整薪酬体系，避免影响后续定调薪业务。",
                "SalaryStructureEdit_0", "swc-hcdm-formplugin", new Object[0]);
        // The operation key is cached so that confirmCallBack knows which operation to repeat.
        this.getView().getPageCache().put(CONFIRMCALLBACK_ACTION_OP, opKey);
        this.getView().showMessage(tips, MessageTypes.Default, new ConfirmCallBackListener(CONFIRMCALLBACK_ACTIONID_TIP));
        return true;
    }

    private void newEntryBase(BeforeDoOperationEventArgs args) {
        // 选择薪酬项目
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("hsbs_standarditem", true);
        ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
        List<QFilter> qFilters = listFilterParameter.getQFilters();
        // If the country check fails, the dialog is not opened. The operation was already
        // cancelled in beforeDoOperation.
        boolean isInvalidData =
            CountryHelper.checkInvalidAndSetFilter(this, null, "hsbs_standarditem", qFilters, true);
        if (isInvalidData) {
            args.setCancel(true);
            return;
        }
        List<QFilter> standardItemFilter = this.getStandardItemFilter(null);
        // The enable, status, business-type and organisation filters are appended to the country
        // filters already in the list.
        qFilters.addAll(standardItemFilter);
        showParameter.setListFilterParameter(listFilterParameter);
        List<Long> itemIds = this.getModel().getEntryEntity("entryentity").stream()
            .map(object -> object.getLong("standarditem.id")).collect(Collectors.toList());
        // 设置选中行
        showParameter.setSelectedRows(itemIds.toArray());
        showParameter.setCloseCallBack(new CloseCallBack(this, CLOSECALLBACK_ACTIONID_NEWENTRY));
        this.getView().showForm(showParameter);
    }

    private List<QFilter> getStandardItemFilter(List<QFilter> qFilters) {
        // This builds a new list, so the caller's list is never changed, and a null input just
        // adds nothing.
        List<QFilter> filters = new ArrayList<>(10);
        if (qFilters != null) {
            filters.addAll(qFilters);
        }
        // 启用的薪酬项
        filters.add(new QFilter("enable", "=", "1"));
        // 业务状态 C 已审核
        filters.add(new QFilter("status", "=", "C"));
        // 薪酬类型
        filters.add(new QFilter("biztype", "like", "%1%"));
        // 归属组织
        QFilter createOrgFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_standarditem",
            this.getModel().getDataEntity().getLong("createorg.id"));
        filters.add(createOrgFilter);
        return filters;
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        switch (actionId) {
            case CLOSECALLBACK_ACTIONID_NEWENTRY:
                this.confirmToSetItem(event);
                break;
            default:
                break;
        }
    }

    private void confirmToSetItem(final ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        List<Long> salaryItemIds = new ArrayList<>(10);
        // The dialog may return either a row collection, whose primary keys are taken as Long ids,
        // or a plain list of ids.
        if (returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection)returnData;
            for (ListSelectedRow selectedRow : listSelectedRows) {
                salaryItemIds.add((Long)selectedRow.getPrimaryKeyValue());
            }
        }
        else if (returnData instanceof List) {
            salaryItemIds = (List<Long>)returnData;
        }
        // An empty result changes nothing. Closing with no selection therefore never clears the
        // rows.
        if (salaryItemIds.size() > 0) {
            this.updateSalaryItemToEnt(salaryItemIds);
        }
    }

    private void updateSalaryItemToEnt(List<Long> newItems) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        List<Long> oldItemIds =
            entryEntity.stream().map(entryDy -> entryDy.getLong("standarditem.id"))
                .collect(Collectors.toList());
        // Both differences are taken from copies. For example, old [1, 2, 3] and new [2, 4] give
        // delete [1, 3] and add [4].
        List<Long> addItems = new ArrayList<>(newItems);
        List<Long> delItems = new ArrayList<>(oldItemIds);
        // 求差集
        delItems.removeAll(newItems);
        addItems.removeAll(oldItemIds);
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        deleteItemEntry(entryEntity, delItems, model);
        addItemEntry(addItems, model);
        // The rows are changed inside the model's init block, and the grid is then refreshed
        // explicitly.
        this.getView().updateView("entryentity");
    }

    private static void addItemEntry(List<Long> addItems, AbstractFormDataModel model) {
        if (!addItems.isEmpty()) {
            // There is one column, standarditem, and one new row per added id.
            TableValueSetter setter = new TableValueSetter(new String[0]);
            setter.addField("standarditem", new Object[0]);
            for (Long item : addItems) {
                setter.addRow(new Object[] {item});
            }
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity", setter);
            model.endInit();
        }
    }

    private static void deleteItemEntry(DynamicObjectCollection entryEntity, List<Long> delItems,
        AbstractFormDataModel model) {
        // 删除分录
        if (!delItems.isEmpty()) {
            // The indexes come from a set, so a row matched more than once is deleted once.
            Set<Integer> delItemEntIndexs = Sets.newHashSetWithExpectedSize(16);
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject entryDy = (DynamicObject)entryEntity.get(i);
                long salaryStdItemId = entryDy.getLong("standarditem.id");
                // 修复薪酬项为空的数据
                if (salaryStdItemId == 0 || delItems.contains(salaryStdItemId)) {
                    delItemEntIndexs.add(i);
                }
            }
            int[] dataIndexs = delItemEntIndexs.stream().mapToInt(Integer::intValue).toArray();
            model.beginInit();
            // The delete is called only when at least one matching row was found.
            if (dataIndexs.length > 0) {
                model.deleteEntryRows("entryentity", dataIndexs);
            }
            model.endInit();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        // 国家地区变更policy
        CountryPolicy countryPolicy = CountryPolicy.createInstance().putErrorInfoEnum("country",
            HCDMErrInfoEnum.COMMON_CLEAR_COUNTRY_CONFIRM).delAfterConfirm(true).build();
        CountryHelper.propertyChangedForCountry(this, args, countryPolicy);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // 国家地区变更policy
        CountryPolicy countryPolicy = CountryPolicy.createInstance()
            .putErrorInfoEnum("country", HCDMErrInfoEnum.COMMON_CLEAR_COUNTRY_CONFIRM)
            .putClearPolicy("standarditem", CountryPolicy.ClearDataPolicyEnum.COMMON_DELETE_ENTITY_REFERENCE, false).build();
        CountryHelper.confirmCallBackForCountry(this, evt, countryPolicy);

        if (CONFIRMCALLBACK_ACTIONID_TIP.equals(evt.getCallBackId())) {
            String opKey = this.getView().getPageCache().get(CONFIRMCALLBACK_ACTION_OP);
            // The cached key is removed before re-invoking, so a stale key can never repeat an
            // operation.
            this.getView().getPageCache().remove(CONFIRMCALLBACK_ACTION_OP);
            OperateOption operateOption = OperateOption.create();
            // This flag makes beforeDoOperation skip checkReferenceByScm on the repeated save or
            // submit.
            operateOption.setVariableValue("isAfterConfirm", "true");
            if (StringUtils.isNotEmpty(opKey)) {
                this.getView().invokeOperation(opKey, operateOption);
            }
        }
    }

    /**
     * Builds the "referenced field changed" message for a country change. Each row's item is
     * checked against the current country id, and the messages are grouped under the
     * salary-adjustment item error type.
     */
    public StringJoiner getChangedInfoOfRefField(boolean isGeneral) {
        long countryId = this.getModel().getDataEntity(true).getLong("country.id");
        Map<HCDMErrInfoEnum, StringJoiner> errMsgMap =
            CountryHelper.getSortLinkedMap(Collections.singletonList(HCDMErrInfoEnum.COMMON_SAL_ADJ_ITEM));
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject entity : entryEntity) {
            CountryHelper.setErrMsgMap(countryId, errMsgMap, entity.getDynamicObject(STANDARDITEM), false,
                HCDMErrInfoEnum.COMMON_SAL_ADJ_ITEM);
        }
        return CountryHelper.getErrMsg(errMsgMap);
    }

    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        if (StringUtils.equals(fieldKey, STANDARDITEM)) {
            // 基础资料国家地区校验
            boolean isInvalid = CountryHelper.checkInvalidAndSetFilter(this, beforeF7SelectEvent.getProperty(), null,
                beforeF7SelectEvent.getCustomQFilters(), true);
            if (isInvalid) {
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            List<QFilter> filters = new ArrayList<>();
            // Items already on another row are excluded, so the lookup cannot add duplicates.
            this.addRepeatFilter(filters, "standarditem.id");
            List<QFilter> standardItemFilter = this.getStandardItemFilter(filters);
            beforeF7SelectEvent.getCustomQFilters().addAll(standardItemFilter);
        }
    }

    private void addRepeatFilter(List<QFilter> filters, String itemId) {
        List<Long> itemIds = this.getModel().getEntryEntity("entryentity").stream()
            .map(object -> object.getLong(itemId)).collect(Collectors.toList());
        // With no rows, no "not in" filter is added, so every allowed item stays selectable.
        if (itemIds.size() != 0) {
            QFilter idFilter = new QFilter("id", "not in", itemIds);
            filters.add(idFilter);
        }
    }

    private void addBeforeF7SelectListener(final String... fields) {
        for (final String filed : fields) {
            final Control control = this.getView().getControl(filed);
            // Basedata fields get the F7 filter hook. Text fields get this plugin as their click
            // listener instead.
            if (control instanceof BasedataEdit) {
                final BasedataEdit basedataEdit = (BasedataEdit)control;
                basedataEdit.addBeforeF7SelectListener(this);
            }
            if (control instanceof TextEdit) {
                final TextEdit textEdit = (TextEdit)this.getView().getControl(filed);
                textEdit.addClickListener(this);
            }
        }
    }

}
