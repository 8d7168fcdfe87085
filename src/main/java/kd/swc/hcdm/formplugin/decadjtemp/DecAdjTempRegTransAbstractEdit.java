/*
 * Prefills and keeps in sync a pay decision/adjustment template that is opened from a parent bill,
 * using that bill's data and page date. Field changes go through propertyChanged to per-field
 * handlers. These either recalculate row amounts through DecAdjTempFormUtils or rebuild the
 * standard scheme and item entry through the parent class. If the adjustment reason's attribution
 * type changes while adjentry has rows, a confirm dialog carries the new and old reason ids, and
 * confirmCallBack then either clears the grid or restores the old reason. Added rows get the
 * parent's assignment id and run through the PersonAdjHelper query, match, recalculate and
 * calculate chain.
 */
package kd.swc.hcdm.formplugin.decadjtemp;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.sdk.swc.hcdm.common.enums.AdjAttributionTypeEnum;
import kd.sdk.swc.hcdm.common.enums.StdScmItemApplicationScopeEnum;
import kd.swc.hcdm.business.application.helper.CommonHcdmBizHelper;
import kd.swc.hcdm.business.domain.decadj.common.PersonAdjHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.MapUtils;

/**
 * 定调薪模板登记/异动引入型表单插件基类。
 */
public abstract class DecAdjTempRegTransAbstractEdit extends DecAdjTempAbstractEdit {

    /**
     * Used only by executePersonAdjChain, which logs failed chain runs under the tag from
     * getLogTag.
     */
    private static final Log logger = LogFactory.getLog(DecAdjTempRegTransAbstractEdit.class);

    /**
     * 修改定调薪原因导致分录清空的确认提示回调id
     */
    private static final String CALLBACKID_CHANGE_SALARYADJRSN = "callbackid_change_salaryadjrsn";

    // ==================== 子类差异钩子 ====================

    /**
     * 获取父单据上的行政组织字段 key
     */
    protected abstract String getParentAdminOrgField();

    /** 日志标识 */
    protected String getLogTag() {
        // Default tag written in front of log messages; subclasses can override it to tell their
        // logs apart.
        return "decadj";
    }

    // ==================== 生命周期 ====================

    @Override public void beforeBindData(EventObject evt) {
        // The parent binding runs first, and field visibility is then set before the data reaches
        // the view.
        super.beforeBindData(evt);
        // 未使用定调薪档案时隐藏相关字段；否则按定调薪原因的归属类型控制字段可见性
        if (!isUseAdjFile()) {
            getView().setVisible(Boolean.FALSE, "pregraderankshow", "graderankshow", "overstandardtype", "issend",
                    "reason", "prefrequency", "precurrency");
        } else {
            // getDataEntity(true) loads the full entity so the reason's attribution type can be
            // read through the dotted path. An empty or null type leaves every field visible.
            DynamicObject dataEntity = getModel().getDataEntity(true);
            String attrType = dataEntity.getString("salaryadjrsn.attributiontype");
            if (attrType != null && !attrType.isEmpty()) {
                changeFieldVisibilityByAttrType(attrType);
            }
        }
    }

    @Override public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Nothing can be prefilled until the model holds data. Without a parent bill there is no
        // source for default values.
        if (!getModel().isDataLoaded()) {
            return;
        }
        DynamicObject parentDataEntity = getParentDataEntity();
        if (parentDataEntity == null) {
            return;
        }

        // The parent page date becomes the default start date of any row that has none.
        Date parentPageDate = getParentPageDate();

        // 父单据显示薪酬时，才自动带出默认值
        boolean isShowSalary = parentDataEntity.getBoolean("isshowsalary");
        // An id of 0 means the template has not been saved yet. Defaults are then filled even when
        // the show status is neither EDIT nor ADDNEW.
        long id = getModel().getDataEntity().getLong("id");
        if (isShowSalary && (OperationStatus.EDIT.equals(getView().getFormShowParameter().getStatus()) || OperationStatus.ADDNEW.equals(getView().getFormShowParameter().getStatus()) || id == 0L)) {
            // Taken from the parent field whose key the subclass returns. It drives the salary
            // organisation lookup below.
            DynamicObject baPoAdminorgDo = parentDataEntity.getDynamicObject(getParentAdminOrgField());
            DynamicObject dataEntity = getModel().getDataEntity();

            if (isUseAdjFile()) {
                // 使用定调薪档案时：填充薪酬组织和业务日期
                if (dataEntity.getDynamicObject("billadminorg") == null) {
                    updateSalaryOrgByPeAdminOrg(baPoAdminorgDo, "hdm", getCurrentEntityNumber());
                }
                if (dataEntity.getDate("billbsed") == null) {
                    getModel().setValue("billbsed", getParentPageDate());
                }
            }

            DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("adjentry");
            // With no rows there are no start dates to fill, and the method returns before
            // refreshing the grid.
            if (entries == null || entries.isEmpty()) {
                return;
            }
            // Only empty start dates are filled. For example, with three rows where row 1 already
            // has a date, rows 0 and 2 get the parent date and row 1 keeps its own.
            for (int i = 0; i < entries.size(); i++) {
                if (getModel().getValue("startdate", i) == null) {
                    getModel().setValue("startdate", parentPageDate, i);
                }
            }
            // The grid is refreshed once after all rows are written, not per row.
            getView().updateView("adjentry");
        }
    }

    @Override public void propertyChanged(PropertyChangedArgs evt) {
        super.propertyChanged(evt);
        IDataEntityProperty property = evt.getProperty();
        String name = property.getName();
        // Dispatches on the changed field key. Each entry-field case takes its row index from the
        // first change record only, and recalculates just that row.
        switch (name) {
            case "salaryadjrsn":
                onSalaryAdjRsnChanged(evt);
                break;

            // A new standard amount recalculates the dependent amount fields of that row. It does
            // not recalculate the row or the total.
            case "amount":
                ChangeData[] changeSet = evt.getChangeSet();
                int rowIndex = changeSet[0].getRowIndex();
                DecAdjTempFormUtils.recalcAmountFields(getView(), name, Collections.singletonList(rowIndex));
                break;

            // The order is fixed: dependent amount fields first, then the row calculation, then
            // the bill total, so the total reflects the recalculated row.
            case "actualamount":
            case "actualrange":
                changeSet = evt.getChangeSet();
                rowIndex = changeSet[0].getRowIndex();
                DecAdjTempFormUtils.recalcAmountFields(getView(), name, Collections.singletonList(rowIndex));
                DecAdjTempFormUtils.calculateRows(getView(), getModel(), Collections.singletonList(rowIndex));
                setTotalAmount();
                break;

            // A grade or rank change is handled as if the amount had changed: "amount" is passed
            // as the trigger field, not the grade or rank key.
            case "salarygrade":
            case "salaryrank":
                changeSet = evt.getChangeSet();
                rowIndex = changeSet[0].getRowIndex();
                DecAdjTempFormUtils.recalcAmountFields(getView(), "amount", Collections.singletonList(rowIndex));
                break;

            // A new start date queries the last decision record again for that row and
            // recalculates it.
            case "startdate":
                changeSet = evt.getChangeSet();
                rowIndex = changeSet[0].getRowIndex();
                DecAdjTempFormUtils.queryLastAndCalculateRows(getView(), getModel(),
                        Collections.singletonList(rowIndex));
                break;

            case "org":
                onOrgChanged(evt);
                break;

            case "salarystructure":
                onSalaryStructureChanged(evt);
                break;
            default:
                break;
        }
    }

    /**
     * 处理薪酬结构字段的变化联动
     */
    private void onSalaryStructureChanged(PropertyChangedArgs evt) {
        // Without the adjustment file, any structure change rebuilds the scheme and item entry
        // with false.
        if (!isUseAdjFile()) {
            super.initStdScmAndItemEntry(false);
            return;
        }
        // 薪酬结构为空时按父类逻辑初始化
        long structId = getModel().getDataEntity().getLong("salarystructure.id");
        // A structure id of 0 means the structure was cleared.
        if (structId == 0L) {
            super.initStdScmAndItemEntry(false);
            return;
        }
        // 除标准算法外仍有必填字段为空时，仅在薪酬结构只对应一个标准算法时自动带出，不初始化标准项目分录
        List<String> decAdjMissingFields = getDecAdjMissingFields();
        decAdjMissingFields.remove("stdscm");
        if (!CollectionUtils.isEmpty(decAdjMissingFields)) {
            List<DynamicObject> stdScmDys = queryStdScmByStructureId(structId);
            // The scheme is filled only when the structure maps to exactly one scheme. With zero
            // or several, stdscm stays empty.
            if (!CollectionUtils.isEmpty(stdScmDys) && stdScmDys.size() == 1) {
                // Between beginInit and endInit the value is set without firing propertyChanged,
                // so no handler reacts to stdscm here. That is why the view is refreshed by hand.
                getModel().beginInit();
                getModel().setValue("stdscm", stdScmDys.get(0));
                getModel().endInit();
                getView().updateView("stdscm");
            }
            return;
        }
        // All required fields are filled, so the full scheme and item entry rebuild runs.
        super.initStdScmAndItemEntry(false);
    }

    /**
     * 处理org字段的变化联动
     */
    private void onOrgChanged(PropertyChangedArgs evt) {
        // The org handler passes true to initStdScmAndItemEntry, while the structure and reason
        // handlers pass false.
        if (!isUseAdjFile()) {
            super.initStdScmAndItemEntry(true);
            return;
        }
        // 必填字段未填全时不联动
        if (!CollectionUtils.isEmpty(getDecAdjMissingFields())) {
            return;
        }
        super.initStdScmAndItemEntry(true);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        IDataEntityProperty property = event.getProperty();
        String name = property.getName();
        // Only the adjustment reason F7 is filtered; every other F7 keeps what super set.
        if (name.equals("salaryadjrsn")) {
            final QFilter commonBaseDataFilter =
                    CommonHcdmBizHelper.getCommonBaseDataFilterByPayRollCdm("hsbs_salaryadjustrsn",
                            getCurrentEntityNumber(), getCheckRightAppId("0VO5EV13=I9W"));
            // The cast assumes the reason F7 opens a list form, since the filter is set on its
            // list filter parameter.
            ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(commonBaseDataFilter);
        }
    }

    @Override public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        // Only the add-item operation is intercepted; every other operation passes through
        // untouched.
        if ("donothing_additem".equals(operateKey)) {
            if (!isUseAdjFile()) {
                // 未使用定调薪档案：直接弹出标准项目F7
                showStandardItemF7("adjentry", "standarditem", "1", "CALLBACK_ADD_STANDARD_ITEM");
                return;
            }
            // With the adjustment file, the required fields must be filled first. Otherwise a tip
            // names the empty fields and the operation is cancelled, so the item F7 does not open.
            List<String> missingFields = getDecAdjMissingFields();
            if (!missingFields.isEmpty()) {
                getView().showTipNotification(buildDecAdjRequiredTip(missingFields));
                args.setCancel(true);
                return;
            }
            showStandardItemF7("adjentry", "standarditem", "1", "CALLBACK_ADD_STANDARD_ITEM");
        }
    }

    /**
     * 获取定调薪模板表单中为空的必填字段(org-行政组织、stdscm-标准算法、salarystructure-薪酬结构、salaryadjrsn-定调薪原因)。
     * 标准算法与薪酬结构同时为空时，只返回薪酬结构。
     * @return 为空的字段key列表
     */
    protected List<String> getDecAdjMissingFields() {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        // The fixed order here is also the order in which the tip lists the fields.
        List<String> fields = ImmutableList.of("org", "stdscm", "salarystructure", "salaryadjrsn");
        // Returned as a mutable list because callers such as onSalaryStructureChanged remove keys
        // from it.
        List<String> missingFields = new ArrayList<>(4);
        for (String field : fields) {
            if (ObjectUtils.isEmpty(dataEntity.get(field))) {
                missingFields.add(field);
            }
        }
        // If both are empty, only the structure is reported. For example, org set with scheme,
        // structure and reason empty gives [salarystructure, salaryadjrsn].
        if (missingFields.contains("stdscm") && missingFields.contains("salarystructure")) {
            missingFields.remove("stdscm");
        }
        return missingFields;
    }

    /**
     * 构建定调薪模板必填字段缺失提示，字段名称取字段显示名，无显示名时取字段key。
     * @param fieldKeyList 未设置的字段key列表
     * @return 提示内容，没有可提示的字段名称时返回空字符串
     */
    private String buildDecAdjRequiredTip(List<String> fieldKeyList) {
        // An empty list yields an empty string, which the caller still shows as a tip.
        if (CollectionUtils.isEmpty(fieldKeyList)) {
            return "";
        }
        List<String> names = new ArrayList<>(fieldKeyList.size());
        IDataEntityType dataEntityType = getModel().getDataEntity().getDataEntityType();
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        for (String field : fieldKeyList) {
            IDataEntityProperty iDataEntityProperty = properties.get(field);
            // Keys with no matching property are skipped, so a non-empty key list can still give
            // an empty result.
            if (iDataEntityProperty == null) {
                continue;
            }
            LocaleString displayName = iDataEntityProperty.getDisplayName();
            // Without a display name the raw key is shown instead.
            if (displayName == null) {
                names.add(field);
            } else {
                names.add(displayName.getLocaleValue());
            }
        }
        if (CollectionUtils.isEmpty(names)) {
            return "";
        }
        // The names are wrapped in quotes and joined with the ideographic comma. For example,
        // names A and B become “A”、“B”, which fills the {0} slot of the localized prompt.
        return ResManager.loadKDString("请填写{0}。", "DecAdjTempRegTransAbstractEdit_7", "swc-hcdm-formplugin",
                names.stream().collect(Collectors.joining("”、“", "“", "”")));
    }

    /**
     * 处理定调薪原因字段发生改变后的联动操作
     *
     * @param evt 字段值变化事件
     */
    private void onSalaryAdjRsnChanged(PropertyChangedArgs evt) {
        // Only the first change record is read; the reason is a header field with a single change.
        ChangeData changeData = evt.getChangeSet()[0];
        Object newValueObj = changeData.getNewValue();
        Object oldValueObj = changeData.getOldValue();

        // Without the adjustment file, the reason is only copied to the rows. There is no
        // visibility change, confirm dialog or clearing.
        if (!isUseAdjFile()) {
            // 未使用定调薪档案：直接填充分录定调薪原因
            fillEntrySalaryAdjRsn(newValueObj);
            return;
        }

        // The type is null when a side is not a DynamicObject, for example when the reason was
        // cleared.
        String newAttrType = getAttrTypeFromValue(newValueObj);
        String oldAttrType = getAttrTypeFromValue(oldValueObj);

        // 归属类型发生变化且分录有数据时，弹窗确认是否清空分录
        DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection("adjentry");
        // The dialog appears when the type differs in either direction and the grid has rows. An
        // old type going to null, or a null type going to a set one, asks too. Equal types, or two
        // empty types, skip it.
        if (((SWCStringUtils.isNotEmpty(newAttrType) && newAttrType != null && !newAttrType.equals(oldAttrType)) || (SWCStringUtils.isNotEmpty(oldAttrType) && oldAttrType != null && !oldAttrType.equals(newAttrType))) && !CollectionUtils.isEmpty(entryEntity)) {
            String title = ResManager.loadKDString("修改定调薪类型，以下数据存在关联关系，将被清空。", "DecAdjTempRegTransAbstractEdit_4", "swc-hcdm-formplugin");
            String message;
            // Only the DECATTRTYPE code selects the first message. Any other type, including null,
            // selects the second.
            if (AdjAttributionTypeEnum.DECATTRTYPE.getCode().equals(newAttrType)) {
                message = ResManager.loadKDString("新增信息：页面中所选择的调薪数据。", "DecAdjTempRegTransAbstractEdit_5", "swc-hcdm-formplugin");
            } else {
                message = ResManager.loadKDString("新增信息：页面中所选择的定薪数据。", "DecAdjTempRegTransAbstractEdit_6", "swc-hcdm-formplugin");
            }
            // customVaule 传递新旧定调薪原因ID，用于"否"分支回滚字段
            String newSalaryAdjRsnId = (newValueObj instanceof DynamicObject) ? ((DynamicObject)newValueObj).getString("id") : "";
            String oldSalaryAdjRsnId = (oldValueObj instanceof DynamicObject) ? ((DynamicObject)oldValueObj).getString("id") : "";
            Map<String, String> customValueMap = new HashMap<>(2);
            customValueMap.put("newId", newSalaryAdjRsnId);
            customValueMap.put("oldId", oldSalaryAdjRsnId);
            String customValue = JSONObject.toJSONString(customValueMap);
            // The model already holds the new reason when the dialog opens. Returning here leaves
            // visibility, row filling and clearing to confirmCallBack.
            getView().showConfirm(title, message, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener(CALLBACKID_CHANGE_SALARYADJRSN, this), null, customValue);
            return;
        }

        // This path is reached without a confirm, either because the grid is empty or because no
        // type changed. Visibility is adjusted only when the new type is known.
        if (newAttrType != null) {
            changeFieldVisibilityByAttrType(newAttrType);
        }
        fillEntrySalaryAdjRsn(newValueObj);

        // When the type is the same, existing rows are kept. The scheme and items are rebuilt only
        // if the grid is empty.
        if (newAttrType != null && oldAttrType != null && SWCStringUtils.isNotEmpty(newAttrType)
                && SWCStringUtils.isNotEmpty(oldAttrType) && newAttrType.equals(oldAttrType)) {
            DynamicObject dataEntity = getModel().getDataEntity(true);
            DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("adjentry");
            if (CollectionUtils.isEmpty(entry) ) {
                initStdScmAndItemEntry(false);
            }
            return;
        }
        // 归属类型变化且分录为空时，按新的定调薪原因初始化标准项目
        if (newValueObj != null) {
            initStdScmAndItemEntry(false);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if (CALLBACKID_CHANGE_SALARYADJRSN.equals(evt.getCallBackId())) {
            // The ids are read back from the dialog's custom value. An unparsable or null value
            // falls back to empty strings, and a missing key gives null; both cases are handled
            // below.
            JSONObject json = JSONObject.parseObject(evt.getCustomVaule());
            String newSalaryAdjRsnId = json != null ? json.getString("newId") : "";
            String oldSalaryAdjRsnId = json != null ? json.getString("oldId") : "";
            // The Yes result goes to doSalaryAdjRsnConfirm. Any other result restores the previous
            // reason.
            if (MessageBoxResult.Yes.equals(evt.getResult())) {
                doSalaryAdjRsnConfirm(newSalaryAdjRsnId);
            } else {
                //选择“否”，取消本次值变化，定调薪原因字段返回旧值
                getModel().beginInit();
                if (oldSalaryAdjRsnId == null || oldSalaryAdjRsnId.isEmpty()) {
                    getModel().setValue("salaryadjrsn", null);
                } else {
                    // The old reason is set back by its numeric id, which is parsed from the
                    // string sent through the dialog.
                    getModel().setValue("salaryadjrsn", Long.parseLong(oldSalaryAdjRsnId));
                }
                getModel().endInit();
                getView().updateView("salaryadjrsn");
            }
        }
    }

    /**
     * 确认后的处理：更新可见性、填充分录定调薪原因、清空分录
     */
    private void doSalaryAdjRsnConfirm(String newSalaryAdjRsnId) {
        // An empty new id means the reason was cleared. The rows are deleted and the total is
        // recomputed, while visibility is left untouched.
        if (newSalaryAdjRsnId == null || newSalaryAdjRsnId.isEmpty()) {
            getModel().deleteEntryData("adjentry");
            setTotalAmount();
            return;
        }
        // 确认后按新类型更新可见性（此时 model 中新类型已生效）
        DynamicObject newRsn = getModel().getDataEntity(true)
            .getDynamicObject("salaryadjrsn");
        if (newRsn != null) {
            String attrType = newRsn.getString("attributiontype");
            if (attrType != null && !attrType.isEmpty()) {
                changeFieldVisibilityByAttrType(attrType);
            }
        }
        // Order matters: the reason is copied to the rows, the rows are deleted, and the total is
        // then recomputed, so it matches the now empty grid.
        fillEntrySalaryAdjRsn(newRsn);
        getModel().deleteEntryData("adjentry");
        setTotalAmount();
    }

    /**
     * 根据定调薪原因的归属类型（调薪/定薪）隐藏不需要的字段
     *
     * @param attrType 归属类型
     */
    private void changeFieldVisibilityByAttrType(String attrType) {
        // Only the ADJATTRTYPE code hides issend; any other code hides the actual and suggested
        // range and amount fields and reason. The fields of the other group are made visible
        // again.
        boolean isAdjust = AdjAttributionTypeEnum.ADJATTRTYPE.getCode().equals(attrType);
        if (isAdjust) {
            getView().setVisible(Boolean.TRUE, "actualrange", "actualamount", "reason",
                    "suggestminrange", "suggestmaxrange", "suggestminamount", "suggestmaxamount");
            getView().setVisible(Boolean.FALSE, "issend");
        } else {
            getView().setVisible(Boolean.TRUE, "issend");
            getView().setVisible(Boolean.FALSE, "actualrange", "actualamount", "reason",
                    "suggestminrange", "suggestmaxrange", "suggestminamount", "suggestmaxamount");
        }
    }

    /**
     * 从 F7 值对象中提取归属类型
     */
    private String getAttrTypeFromValue(Object value) {
        // Null, or any value that is not a DynamicObject, gives null. Callers treat null as no
        // type.
        if (value instanceof DynamicObject) {
            return ((DynamicObject)value).getString("attributiontype");
        }
        return null;
    }

    /**
     * 收集分录中的标准项目名称
     */
    private String collectEntryItemNames() {
        DynamicObjectCollection entries = getModel().getDataEntity(true)
            .getDynamicObjectCollection("adjentry");
        // Returns an empty string for an empty grid. Rows without an item, or whose item has an
        // empty name, are skipped.
        if (entries == null || entries.isEmpty()) {
            return "";
        }
        List<String> names = new ArrayList<>(entries.size());
        for (DynamicObject entry : entries) {
            DynamicObject item = entry.getDynamicObject("standarditem");
            if (item != null) {
                String itemName = item.getString("name");
                if (itemName != null && !itemName.isEmpty()) {
                    names.add(itemName);
                }
            }
        }
        // Names are joined with the ideographic comma. For example, items X and Y give X、Y.
        return String.join("、", names);
    }

    // ==================== 异动/定调薪业务逻辑 ====================

    /**
     * 重写父类方法：注入单据字段和开始日期，并按父单据变动类型设置 preassignment、assignment。
     * <ul>
     *   <li>变动类型为 2：preassignment、assignment 置空</li>
     *   <li>其他：preassignment、assignment 取父单据的 bb_a_tid</li>
     * </ul>
     *
     * @param itemIds     标准项目的 ID 列表
     * @param stdScmVId   标准算法版本ID
     * @param structId    薪酬结构ID
     * @return 匹配参数
     */
    @Override
    protected Map<String, Map<String, Object>> buildMatchParamByItemIds(List<Long> itemIds, Long stdScmVId, Long structId) {
        // super builds one parameter map per key. Each map then gets the bill's header values and
        // the parent page date as its start date, before the assignment keys are added.
        Map<String, Map<String, Object>> result = super.buildMatchParamByItemIds(itemIds, stdScmVId, structId);
        Map<String, Object> entityFieldValues = collectBillDataWhenUseFile();
        // 开始日期取父页面日期
        Date parentPageDate = getParentPageDate();
        result.forEach((key, dataMap) -> {
            dataMap.putAll(entityFieldValues);
            dataMap.put("startdate", parentPageDate);
        });
        DynamicObject parentDataEntity = getParentDataEntity();
        // Without a parent bill the assignment keys are never written, and the maps keep whatever
        // super put there.
        if (parentDataEntity == null || CollectionUtils.isEmpty(result)) {
            return result;
        }
        long preAssignmentId = parentDataEntity.getLong("bb_a_tid.id");
        // Change type "2" sets both assignment keys to null. Any other type uses the parent id.
        // For example, parent id 1001 with type "1" gives preassignment = assignment = 1001.
        boolean isAddAssignment = "2".equals(parentDataEntity.getString("ba_a_chgtype"));
        result.forEach((key, dataMap) -> {
            if (!isAddAssignment) {
                dataMap.put("preassignment", preAssignmentId);
                dataMap.put("assignment", preAssignmentId);
            } else {
                dataMap.put("preassignment", null);
                dataMap.put("assignment", null);
            }
        });
        return result;
    }

    /**
     * 重写父类方法，加入定调薪取档逻辑
     */
    @Override
    protected Map<String, Map<String, Object>> executePersonAdjChain(Map<String, Map<String, Object>> matchParam,
        Map<String, Object> commonParam) {
        // 定调薪计算链：queryLastDecAdjSalary → matchStdTable → recalcAmountFields(amount) → calculate
        if (MapUtils.isEmpty(matchParam)) {
            // An empty match map returns right away, without calling any helper.
            return Collections.emptyMap();
        }
        try {
            // 取上次定调薪数据
            Map<String, Map<String, Object>> queryLastDecAdjSalaryMap = PersonAdjHelper.queryLastDecAdjSalary(matchParam, commonParam);
            // 匹配标准表
            PersonAdjHelper.matchStdTable(queryLastDecAdjSalaryMap, commonParam);
            // putIfAbsent keeps any trigger field the caller already set, and defaults to
            // "amount".
            commonParam.putIfAbsent("triggerField", "amount");
            PersonAdjHelper.recalcAmountFields(matchParam, commonParam);
            return PersonAdjHelper.calculate(matchParam, commonParam);
        } catch (Exception exc) {
            // 取档/计算异常时记录日志并返回空结果
            logger.error("[{}] executePersonAdjChain error", getLogTag(), exc);
            return new LinkedHashMap<>(16);
        }
    }

    /**
     * 重写添加行逻辑：按归属类型 2 查询上次定调薪数据并新增分录行
     */
    @Override
    protected void addRowToAdjEntry(List<Long> itemIds) {
        // The scheme version and structure are passed as null, so only the item ids drive the
        // match.
        Map<String, Map<String, Object>> matchParam = buildMatchParamByItemIds(itemIds, null, null);
        for (Map.Entry<String, Map<String, Object>> dataEntry : matchParam.entrySet()) {
            // Every row parameter is given attribution type "2" before the query runs.
            dataEntry.getValue().put("entsalaryadjrsn.attributiontype", "2");
        }

        Map<String, Object> commonParam = buildCommonParam();
        Map<String, Map<String, Object>> queryResult = PersonAdjHelper.queryLastDecAdjSalary(matchParam, commonParam);
        // Unlike the chain method, put overwrites any trigger already in commonParam. Exceptions
        // from these helpers are not caught here.
        commonParam.put("triggerField", "amount");
        PersonAdjHelper.recalcAmountFields(matchParam, commonParam);
        // Rows are added from the query result, the tips are built from the same result, and the
        // grid is refreshed last.
        batchAddRow(queryResult);
        DecAdjTempFormUtils.showTips(getView(), getModel(), queryResult, commonParam);
        getView().updateView("adjentry");
    }

    /**
     * 应用范围固定为"申请单"
     */
    @Override
    protected String getAppScope() {
        // Templates of this kind always match standard items for the application bill scope.
        return StdScmItemApplicationScopeEnum.APP_SCOPE_APPLY_BILL.getCode();
    }
    
    /**
     * 更新开始日期
     *
     * @param newValue 变动开始日期
     */
    @Override
    protected void updateEntryStartDate(Object newValue) {
        // A value that is not a Date, including null, leaves the bill and the rows unchanged.
        if (!(newValue instanceof Date)) {
            return;
        }
        Date transferDate = (Date)newValue;
        // 先更新单据业务日期
        getModel().setValue("billbsed", transferDate);
        DynamicObjectCollection entries = getModel().getDataEntity(true).getDynamicObjectCollection("adjentry");
        if (entries == null || entries.isEmpty()) {
            return;
        }

        // 从父单据获取任职ID
        DynamicObject parentDataEntity = getParentDataEntity();
        // The id stays 0 when there is no parent bill, and is reset to 0 for change type "2".
        long preAssignmentId = 0L;
        if (parentDataEntity != null) {
            preAssignmentId = parentDataEntity.getLong("bb_a_tid.id");
            String chgType = parentDataEntity.getString("ba_a_chgtype");
            boolean isAddAssignment = "2".equals(chgType);
            if (isAddAssignment) {
                preAssignmentId = 0L;
            }
        }

        List<Integer> rows = new ArrayList<>(10);
        // The init block suppresses per-cell events, so the startdate handler does not run once
        // per row. The query and calculation then run once for all collected rows.
        getModel().beginInit();
        for (int i = 0; i < entries.size(); i++) {
            getModel().setValue("startdate", transferDate, i);
            // Only preassignment is written here, and change type "2" gives 0 rather than the null
            // used by buildMatchParamByItemIds.
            getModel().setValue("preassignment", Long.valueOf(preAssignmentId), i);
            rows.add(i);
        }
        getModel().endInit();
        DecAdjTempFormUtils.queryLastAndCalculateRows(getView(), getModel(), rows);
        getView().updateView("adjentry");
    }

    /**
     * 从父单据更新分录的 preassignment 和 assignment
     */
    protected void updateAssignmentFromParentData(String newValue) {
        // The argument is read as a change type; an empty value falls back to the parent bill's
        // own type.
        Long preAssignmentId = getParentAssignmentId(newValue);

        IDataModel model = getModel();
        model.beginInit();
        DynamicObjectCollection entryEntity = model.getDataEntity(true).getDynamicObjectCollection("adjentry");
        // Both assignment fields get the same id on every row inside the init block. No
        // recalculation or view refresh follows.
        for (int i = 0; i < entryEntity.size(); i++) {
            getModel().setValue("preassignment", preAssignmentId, i);
            getModel().setValue("assignment", preAssignmentId, i);
        }
        model.endInit();
    }
    
    /**
     * 获取父单据的任职ID
     * @param chgType 变动类型，为空时取父单据的变动类型
     */
    private Long getParentAssignmentId(String chgType) {
        DynamicObject parentDataEntity = getParentDataEntity();
        if (parentDataEntity == null) {
            // With no parent bill the result is 0. Change type "2" gives null, and anything else
            // gives the parent's id.
            return 0L;
        }
        
        Long preAssignmentId = parentDataEntity.getLong("bb_a_tid.id");
        // An explicit change type overrides the parent's stored one. The parent's value is read
        // only when the argument is empty.
        if (SWCStringUtils.isEmpty(chgType)) {
            chgType = parentDataEntity.getString("ba_a_chgtype");
        }
        // 变动类型为 2 时不带出任职ID
        boolean isAddAssignment = "2".equals(chgType);
        if (isAddAssignment) {
            preAssignmentId = null;
        }
        return preAssignmentId;
    }
}
