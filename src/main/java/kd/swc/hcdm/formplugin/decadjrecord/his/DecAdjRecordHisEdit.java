/*
 * Drives the edit form of a salary adjustment result record. registerListener attaches this class
 * as the F7 listener for three basedata fields, and beforeF7Select then narrows each field's pick
 * list by property name. afterBindData chooses which employee fields to show: records that carry
 * an adjustment file show their stored employee details, and new ones show the selectors used to
 * enter them. Picking a position relation copies its employee data into the record. On save,
 * beforeDoOperation passes the edit status, whether a file is used and the user-filled field list
 * to the operation as option variables.
 */
package kd.swc.hcdm.formplugin.decadjrecord.his;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hcdm.common.enums.SalaryItemLabelEnum;
import kd.sdk.swc.hcdm.common.enums.StdScmItemApplicationScopeEnum;
import kd.swc.hcdm.business.application.helper.CommonHcdmBizHelper;
import kd.swc.hcdm.business.domain.decadj.common.PersonAdjHelper;
import kd.swc.hcdm.common.applybill.enums.AdjBizEntityType;
import kd.swc.hcdm.common.applybill.enums.PersonAdjMsgLevel;
import kd.swc.hcdm.common.applybill.enums.PersonAdjMsgShowPriority;
import kd.swc.hcdm.common.constants.DecAdjRecordConstants;
import kd.swc.hcdm.common.entity.PersonAdjErrorEntity;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * Description:薪酬变更结果表单插件
 */
public final class DecAdjRecordHisEdit extends SWCDataBaseEdit implements BeforeF7SelectListener, DecAdjRecordConstants{
    /**
     * 是否是开始时间回调的key
     */
    public static final String CACHE_IS_KEY_STARTDATE_ROLLBACK = "CACHE_IS_KEY_STARTDATE_ROLLBACK";

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
    }

    @Override
    public void registerListener(EventObject args) {
        super.registerListener(args);
        // Each control is cast to BasedataEdit, so these keys must name basedata fields on the
        // form. Their F7 events all reach beforeF7Select below, which tells the fields apart by
        // property name.
        BasedataEdit empPosOrgRel = (BasedataEdit)this.getControl("empposorgrel");
        empPosOrgRel.addBeforeF7SelectListener(this);
        BasedataEdit gradeEdit = (BasedataEdit)this.getView().getControl("salarygrade");
        gradeEdit.addBeforeF7SelectListener(this);
        BasedataEdit rankEdit = (BasedataEdit)this.getView().getControl("salaryrank");
        rankEdit.addBeforeF7SelectListener(this);
    }

    /**
     * 功能描述:BOS创建新单据后事件
     */
    @Override
    public void afterCreateNewData(EventObject args) {
        super.afterCreateNewData(args);
    }

    @Override
    public void afterBindData(EventObject args) {
        super.afterBindData(args);
        // Runs on every data bind, so visibility is recalculated whenever the record is reloaded.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject adjFile = dataEntity.getDynamicObject("adjfile");
        // A missing adjustment file marks a record being entered by hand. Such a record hides the
        // historical employee fields and keeps the selectors for choosing a person. A record with
        // a file does the reverse and hides those selectors.
        if(adjFile == null){
            //员工信息字段，属于空表单
            this.getView().setVisible(false, new String[] {"adjfile", "employee", "assignment",
                    "hisjobname", "hisadminorgname", "hiscompanyname"});
        }else{
            //员工信息字段，属于已存在单据
            this.getView().setVisible(false, new String[] {"empposorgrel", "hcdmorg", "country",
                    "adminorg", "position"});
        }
        // These three fields are required in both branches above, so the rule does not depend on
        // whether the record has a file.
        setMustInput("frequency", "currency", "enddate");
    }

    /**
     * 功能描述:控制必录属性
     *
     * @param key 字段
     */
    public void setMustInput(String... key) {
        // An explicit null array is ignored. Every key must name a FieldEdit control, or the cast
        // or the call on the control fails.
        if (key == null) {
            return;
        }
        for(String k : key) {
            FieldEdit control = (FieldEdit)this.getControl(k);
            control.setMustInput(true);
        }
    }



    @Override
    public void beforePropertyChanged(PropertyChangedArgs args) {
        super.beforePropertyChanged(args);
        IDataEntityProperty property = args.getProperty();
        String name = property.getName();
        ChangeData changeSet = args.getChangeSet()[0];

    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        IDataEntityProperty property = args.getProperty();
        String name = property.getName();
        ChangeData changeSet = args.getChangeSet()[0];
        // Only a change to the position relation refills the employee data. Changes to any other
        // field are left to the base class.
        if("empposorgrel".equals(name)){
            adjustPersonInfo();
        }
    }

    private void adjustPersonInfo(){
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject empPosOrgRel = dataEntity.getDynamicObject("empposorgrel");
        // Clearing the relation also clears all seven derived fields, so no stale employee,
        // assignment or organisation stays behind. Otherwise each field takes the same-named
        // property of the selected relation. Those setValue calls fire propertyChanged for other
        // field names, so they do not call adjustPersonInfo again.
        if(empPosOrgRel == null){
            this.getModel().setValue("employee", null);
            this.getModel().setValue("assignment", null);
            this.getModel().setValue("adminorg", null);
            this.getModel().setValue("position", null);
            this.getModel().setValue("job", null);
            this.getModel().setValue("company", null);
            this.getModel().setValue("postype", null);
        }else{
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
     * 取得并展示错误信息
     */
    private void getAndShowErrorMsg(Map<String, Map<String, Object>> matchResult, Map<String, Object> commonParams) {
        DynamicObject entity = this.getModel().getDataEntity();
        boolean isContainLogLevel = entity.getDataEntityType().getProperties().containsKey("loglevel");
        int msgPriority = PersonAdjMsgShowPriority.BIZ_TIPS.getLevel();
        if (isContainLogLevel) {
            msgPriority = entity.getInt("loglevel");
        }
        Map<String, List<String>> msgResult = PersonAdjHelper.generateErrorMsg(matchResult, commonParams,AdjBizEntityType.ADJ_RECORD.getEntityNumber(),msgPriority);
        // 将错误信息写回每条数据
        matchResult.forEach((key, dataMap) -> {
            dataMap.put(key, msgResult.get(key));
        });
        List<String> msgList = new ArrayList(10);
        msgResult.values().forEach((tempList) -> {
            if (!CollectionUtils.isEmpty(tempList)) {
                msgList.addAll(tempList);
            }

        });
        String title = ResManager.loadKDString("数据校验失败", "ApplyBillEdit_3", "swc-hcdm-formplugin", new Object[0]);
        String opName = (String)commonParams.get("opName");
        PersonAdjHelper.showTips((List)msgList.stream().distinct().collect(Collectors.toList()), opName, title, this.getView());
    }

    /**
     * 检查是有包含错误级别的异常
     */
    private boolean checkContainError(Map<String, Object> dataMap) {
        List<PersonAdjErrorEntity> msgList = (List)MapUtils.getObject(dataMap, "_errorMsgList");
        boolean isContainError = false;
        if (CollectionUtils.isEmpty(msgList)) {
            return isContainError;
        } else {
            for (PersonAdjErrorEntity msg : msgList) {
                if (msg.getMsgLevel() == PersonAdjMsgLevel.ERROR) {
                    isContainError = true;
                    break;
                }
            }

            return isContainError;
        }
    }

    private Map<String, Map<String, Object>> getMatchParam() {
        Map<String, Map<String, Object>> result = new HashMap(16);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Map<String, Object> param = new HashMap(16);
        param.put("adjfile", dataEntity.getLong("adjfile.id"));
        param.put("startdate", dataEntity.getDate("startdate"));
        param.put("employee", dataEntity.getLong("employee.id"));
        param.put("assignment", dataEntity.getLong("assignment.id"));
        result.put(dataEntity.getString("id"), param);
        return result;
    }


    private Map<String, Object> getCommonParams() {
        return ImmutableMap.of("baseEntityId", "hcdm_decadjrecord", "userFilledFields", Collections.emptySet(), "opName", "", "appScope", StdScmItemApplicationScopeEnum.APP_SCOPE_DECADJRECORD.getCode());
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent args) {
        IDataEntityProperty property = args.getProperty();
        String name = property.getName();
        // When this record already has an assignment, limits the position-relation pick list to
        // rows whose assignment id equals it.
        if("empposorgrel".equals(name)){
            // 当前主数据
            DynamicObject dataEntity = this.getModel().getDataEntity();
            long assignmentId = dataEntity.getLong("assignment.id");
            if (assignmentId != 0L) {
                args.addCustomQFilter(new QFilter("assignment.id", "=", assignmentId));
            }
        }else if("salarygrade".equals(name)){

            /**
             * 权限过滤
             */
            QFilter commonBaseDataFilter = CommonHcdmBizHelper.getCommonBaseDataFilter("hsbs_salarygrade", getCheckRightAppId("0VO5EV13=I9W"));
            // The grade and rank branches put their filter on the list filter parameter of the
            // shown list. The position-relation branch instead uses addCustomQFilter. Both grade
            // and rank filters are built from the same app id passed to getCheckRightAppId.
            ListShowParameter showParameter = (ListShowParameter) args.getFormShowParameter();
            // 增加自定义过滤条件
            showParameter.getListFilterParameter().setFilter(commonBaseDataFilter);
        }else if("salaryrank".equals(name)){

            /**
             * 权限过滤
             */
            QFilter commonBaseDataFilter = CommonHcdmBizHelper.getCommonBaseDataFilter("hsbs_salaryrank", getCheckRightAppId("0VO5EV13=I9W"));
            // Ranks get one more condition beyond the common basedata filter: only ranks whose
            // type equals the STANDARD salary item label code can be picked.
            commonBaseDataFilter.and(new QFilter("type","=",SalaryItemLabelEnum.STANDARD.getCode()));
            ListShowParameter showParameter = (ListShowParameter) args.getFormShowParameter();
            // 增加自定义过滤条件
            showParameter.getListFilterParameter().setFilter(commonBaseDataFilter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 执行操作的form对象
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Only the save operation is enriched, matched without regard to case. Every other
        // operation passes through with just the base class handling.
        if ("save".equalsIgnoreCase(operateKey)) {
            // 获取操作参数
            OperateOption option = operate.getOption();
            DynamicObject dataEntity = this.getModel().getDataEntity();
            long fileId = dataEntity.getLong("adjfile.id");
            //操作类型：新增，编辑
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // isEdit becomes "true" only when the form was opened in EDIT status. New or view
            // status gives "false".
            OperationStatus status = formShowParameter.getStatus();
            // 设置参数-是否编辑
            option.setVariableValue("isEdit", String.valueOf(status == OperationStatus.EDIT));
            // The flags are passed as strings. isUseFile is "true" only when a non-zero adjustment
            // file id was read. The user-filled field list that follows is sent as a JSON array
            // string, so the operation side must parse it before use.
            option.setVariableValue("isUseFile", String.valueOf(fileId != 0L));
            // 设置参数-用户填写字段
            option.setVariableValue("userFilledFields", JSON.toJSONString(ImmutableList.of("adjfile","adjfilev","employee",
                    "assignment","empposorgrel","startdate","enddate", "hcdmorg","country","adminorg",
                    "hisadminorgname","hiscompanyname","hisjobname","salaryadjustrsn","standarditem",
                    "frequency","currency","salaryrank","salarygrade","actualrange","amount")));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
    }
}
