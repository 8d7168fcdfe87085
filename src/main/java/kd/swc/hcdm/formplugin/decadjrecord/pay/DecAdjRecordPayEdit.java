/*
 * Form plugin for the salary adjustment record pay edit page. It limits the F7 lists for position,
 * standard item, salary grade, salary rank and payroll group, using the permission app id from
 * getCheckRightAppId. On a new record it fills default values without marking the page dirty. When
 * the position changes, it copies that position's employee, assignment and organization fields
 * onto the record. Save passes edit-state flags to the operation and refreshes the page after a
 * successful save. The save, modify and save-and-new toolbar items switch off the timeline
 * confirmation through the page cache.
 */
package kd.swc.hcdm.formplugin.decadjrecord.pay;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.sdk.hr.hbp.business.helper.timeline.TimelineServiceHelper;
import kd.sdk.swc.hcdm.common.enums.SalaryItemLabelEnum;
import kd.swc.hcdm.business.application.helper.CommonHcdmBizHelper;
import kd.swc.hcdm.common.constants.DecAdjRecordConstants;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 定调薪记录-工资编辑页
 */
public final class DecAdjRecordPayEdit extends SWCDataBaseEdit implements BeforeF7SelectListener, DecAdjRecordConstants {
    private static final String BIZTYPE_SALARY = "1";
    // 页面按钮标识
    private static final String KEY_BAR_SAVE = "bar_save";
    private static final String KEY_BAR_MODIFY = "bar_modify";
    private static final String KEY_BAR_SAVEANDNEW = "bar_saveandnew";
    /**
     * 当设置默认值或者制造联动影响的字段值会导致属性变化的值变化时，不再触发默认赋值
     */
    private static final String SKIP_PROPERTY_CHANGE_SET_DEFAULT = "skipPropertyChangeSetDefault";


    @Override
    public void registerListener(EventObject e) {
        // 基础资料字段-弹出列表前事件监听
        BasedataEdit empPosOrgRelEdit = this.getView().getControl("empposorgrel");
        // The same instance listens on all five fields, and beforeF7Select tells them apart by
        // property name.
        empPosOrgRelEdit.addBeforeF7SelectListener(this);
        // 薪酬项目
        BasedataEdit itemEdit = this.getView().getControl("standarditem");
        itemEdit.addBeforeF7SelectListener(this);
        // 薪酬等级
        BasedataEdit gradeEdit = this.getView().getControl("salarygrade");
        gradeEdit.addBeforeF7SelectListener(this);
        // 薪酬档位
        BasedataEdit rankEdit = this.getView().getControl("salaryrank");
        rankEdit.addBeforeF7SelectListener(this);
        // 薪资核算组
        BasedataEdit payrollEdit = this.getView().getControl("payrollgroup");
        payrollEdit.addBeforeF7SelectListener(this);

        // 注册工具栏按钮监听事件
        addItemClickListeners("tbmain");
    }

    /**
     * 点击保存、修改、保存并新增时，需要禁用时间轴组件的二次操作确认
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Any other toolbar item leaves the timeline confirmation setting as it is.
        if (KEY_BAR_SAVE.equals(evt.getItemKey())
                || KEY_BAR_MODIFY.equals(evt.getItemKey())
                || KEY_BAR_SAVEANDNEW.equals(evt.getItemKey())) {
            // 禁用时间轴组件的二次确认处理
            disableTimeLineOpConfirm();
        }
    }

    /**
     * 基础资料字段-弹出列表前触发事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Fields not named in a case open their list without an extra filter.
        String fieldKey = event.getProperty().getName();
        switch (fieldKey) {
            case "empposorgrel":
                setEmpPosOrgRelQFilter(event);
                break;
            case "standarditem":
                // Standard items get the common base data filter plus the salary item business
                // filter from CommonHcdmBizHelper.
                QFilter commonBaseDataFilter = CommonHcdmBizHelper.getCommonBaseDataFilter("hsbs_standarditem",
                        getCheckRightAppId("/UHMBBGZQ65X"));
                commonBaseDataFilter.and(CommonHcdmBizHelper.getSalaryItemBizFilter());

                ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(commonBaseDataFilter);
                break;
            case "salarygrade":
                commonBaseDataFilter = CommonHcdmBizHelper.getCommonBaseDataFilter("hsbs_salarygrade",
                        getCheckRightAppId("/UHMBBGZQ65X"));

                showParameter = (ListShowParameter) event.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(commonBaseDataFilter);
                break;
            case "salaryrank":
                commonBaseDataFilter = CommonHcdmBizHelper.getCommonBaseDataFilter("hsbs_salaryrank",
                        getCheckRightAppId("/UHMBBGZQ65X"));
                // Salary ranks are further limited to those whose type equals the STANDARD label
                // code.
                commonBaseDataFilter.and(new QFilter("type", "=", SalaryItemLabelEnum.STANDARD.getCode()));

                showParameter = (ListShowParameter) event.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(commonBaseDataFilter);
                break;
            case "payrollgroup":
                // The permission item depends on whether the page was opened in ADDNEW status or
                // any other status.
                String permItemId = OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())
                        ? "47156aff000000ac" : "4715a0df000000ac";
                HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs(getCheckRightAppId("/UHMBBGZQ65X"),
                        "hcdm_decadjrecord_pay", permItemId);
                // With a null result or permission on all organizations the list is left
                // unfiltered; otherwise only payroll groups whose org is in the permitted list are
                // shown.
                if (null != permOrgs && !permOrgs.hasAllOrgPerm()) {
                    List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
                    QFilter permFilter = new QFilter("org", "in", hasPermOrgs);
                    showParameter = (ListShowParameter) event.getFormShowParameter();
                    showParameter.getListFilterParameter().setFilter(permFilter);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // 跳过属性变化时为字段赋默认值的逻辑
        this.getPageCache().put(SKIP_PROPERTY_CHANGE_SET_DEFAULT, "true");
        // Defaults are set only for ADDNEW, so opening an existing record never overwrites its
        // stored values.
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(operationStatus)) {
            // 初始化赋值
            this.initFieldValue();
        }
    }

    /**
     * 属性变化
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // Only a position change triggers any follow-up; every other field change is ignored here.
        String fieldKey = args.getProperty().getName();
        switch (fieldKey) {
            case "empposorgrel":
                // 联动影响人员信息
                adjustPersonInfo();
                break;
            default:
                break;
        }
    }

    /**
     * 操作事前事件
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // The operate key is compared without regard to case, and only save gets the option
        // variables.
        if ("save".equalsIgnoreCase(operateKey)) {
            OperateOption option = operate.getOption();
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            // Only EDIT counts as editing, so ADDNEW and VIEW both pass "false".
            boolean isEdit = status == OperationStatus.EDIT;
            // 标识是否为编辑状态
            option.setVariableValue("isEdit", String.valueOf(isEdit));
            // 设置标志为填充人员信息
            option.setVariableValue("isFillPersonData", "true");
        }
    }

    /**
     * 操作事后事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        switch (args.getOperateKey()) {
            case "save":
                OperationResult operationResult = args.getOperationResult();
                // A failed or missing result skips the refresh, so the user's unsaved input stays
                // on screen.
                if (operationResult == null || !operationResult.isSuccess()) {
                    break;
                }
                // 保存后刷新数据源
                this.getView().invokeOperation("refresh");
                // The refresh reloads the data the save operation may have changed, such as person
                // data filled during saving.
                break;
            default:
                break;
        }
    }

    /**
     * 禁用时间轴组件的二次确认处理
     */
    private void disableTimeLineOpConfirm() {
        // The flag is written to the page cache, where the timeline handling reads it; it stays
        // "false" for the rest of the page session.
        this.getPageCache().put("enableOpConfirm", "false");
    }

    /**
     * 联动影响人员信息
     */
    private void adjustPersonInfo() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject empPosOrgRel = dataEntity.getDynamicObject("empposorgrel");
        // Clearing the position clears all seven dependent fields, so no person data from the
        // earlier position remains.
        if (empPosOrgRel == null) {
            this.getModel().setValue("employee", null);
            this.getModel().setValue("assignment", null);
            this.getModel().setValue("adminorg", null);
            this.getModel().setValue("position", null);
            this.getModel().setValue("job", null);
            this.getModel().setValue("company", null);
            this.getModel().setValue("postype", null);
        } else {
            // Each field is taken straight from the same-named property of the selected position.
            this.getModel().setValue("employee", empPosOrgRel.get("employee"));
            this.getModel().setValue("assignment", empPosOrgRel.get("assignment"));
            this.getModel().setValue("adminorg", empPosOrgRel.get("adminorg"));
            this.getModel().setValue("position", empPosOrgRel.get("position"));
            this.getModel().setValue("job", empPosOrgRel.get("job"));
            this.getModel().setValue("company", empPosOrgRel.get("company"));
            this.getModel().setValue("postype", empPosOrgRel.get("postype"));
        }
    }

    /**
     * 初始化前端字段值
     */
    private void initFieldValue() {
        // 新增时的默认值
        IDataModel model = this.getModel();
        boolean isInit = false;
        Object endDate = model.getValue("enddate");
        if (endDate == null) {
            // The end date defaults to the system's maximum effective end date from
            // TimelineServiceHelper.
            model.setValue("enddate", TimelineServiceHelper.getSysMaxEffEndDate());
            isInit = true;
        }
        // 发放频率
        Object frequency = model.getValue("frequency");
        if (frequency == null) {
            model.setValue("frequency", FREQUENCY_MONTHLY);
            isInit = true;
        }
        // 币种
        Object currency = model.getValue("currency");
        if (currency == null) {
            model.setValue("currency", CURRENCY_CNY);
            isInit = true;
        }
        // 调薪原因
        Object salaryAdjustRsn = model.getValue("salaryadjustrsn");
        if (salaryAdjustRsn == null) {
            model.setValue("salaryadjustrsn", RSN_1070_S);
            isInit = true;
        }
        // Filling defaults counts as a change, so the flag is reset; otherwise a new, untouched
        // record would look edited. It is reset only when at least one default was actually set.
        if (isInit) {
            model.setDataChanged(false);
        }
    }

    private void setEmpPosOrgRelQFilter(BeforeF7SelectEvent event) {
        DynamicObject dataEntity = this.getModel().getDataEntity();

        SWCDataServiceHelper helper =
                new SWCDataServiceHelper("hcdm_decadjrecord_pay");
        // The list is narrowed only when a row with this id already exists in
        // hcdm_decadjrecord_pay.
        if (helper.isExists(dataEntity.getLong("id"))) {
            // 只能选择关联当前任职的数据
            long assignmentId = dataEntity.getLong("assignment.id");
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(new QFilter("assignment", "=", assignmentId));
        }
    }
}
