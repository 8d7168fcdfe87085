/*
 * Backs the edit form of an adjustment approval scheme. It shows, hides and makes required the
 * confirmation fields from the enable flag and the apply scope, and rebuilds the data sync
 * condition choices to match. It delegates country handling for the template fields to
 * CountryHelper. Before the confirm-change operation runs, it warns about in-progress application
 * bills referencing the scheme. The same operation is re-invoked with a flag once the user agrees
 * in a confirmation form.
 */
package kd.swc.hcdm.formplugin.adjapprscm;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.swc.hcdm.business.domain.adjapprscm.AdjApprscmHelper;
import kd.swc.hcdm.business.domain.country.CountryHelper;
import kd.swc.hcdm.business.domain.country.CountryPolicy;
import kd.swc.hcdm.business.domain.country.CountryRefChanged;
import kd.swc.hcdm.common.enums.HCDMErrInfoEnum;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * The plugin registers itself as the F7 listener and the country callback target, so CountryHelper
 * can call back into beforeF7Select and confirmCallBack.
 */
public final class AdjApprScmEdit extends AbstractBasePlugIn implements TreeNodeClickListener, BeforeF7SelectListener, CountryRefChanged {
    /**
     * The operation key checked in beforeDoOperation, and re-invoked by confirmIsChange after the
     * user agrees; both must use the same string.
     */
    private static final String AUDITCONFIRM_CHANGE = "confirmchange";
    /**
     * The action id that links the confirmation form opened in showConfirmForm to the branch in
     * closedCallBack.
     */
    private static final String CALLBACKID_AUDITCONFIRM_CHANGET = "callbackid_auditconfirmchange";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Passes the base-data field keys to CountryHelper, which attaches this plugin as their F7
        // listener: the workflow filter and the country-based filtering of the templates.
        CountryHelper.registerListenerForBaseData(this, Arrays.asList("decconfirmtpl", "adjconfirmtpl", "country", "apprwf"));
    }

    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        // Runs before binding so required marks, visibility and the data sync combo items already
        // reflect the loaded enable flag when the form first renders.
        setMustInputByEnableConfirmField();
        CountryHelper.afterBindDataForCountry(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 缓存页面标题名称
        cacheCaptionNameToHrPageCache();
        // 启用定调薪时修改‘转入方案数据的适用条件’显示
        Boolean isEnableconfirm = (Boolean) this.getModel().getValue("enableconfirm");
        Object datasyncondition = this.getModel().getValue("datasyncondition");
        // The transcondition field is visible only when datasyncondition is "2" and confirmation
        // is enabled. Any other value, including empty, hides it.
        if(ObjectUtils.isNotEmpty(datasyncondition) && "2".equals(datasyncondition)){
            this.getView().setVisible(isEnableconfirm, "transcondition");
        }else {
            this.getView().setVisible(false, "transcondition");
        }
        // The required mark depends on datasyncondition alone, independent of the enable flag used
        // for visibility above.
        FieldEdit transcondition  = (FieldEdit) this.getControl("transcondition");
        // 设置该字段必录
        transcondition.setMustInput("2".equals(datasyncondition));
        // 设置启用/禁用按钮可见性
        setDisableButtonVisiable();
    }

    /**
     * Builds a caption by putting the name into the %s of the loaded format, so a name "V2" yields
     * that format with "V2" in place of %s. It stores the result as a map under "customParamMap".
     * When the name is empty nothing is written, so any earlier entry is left in place.
     */
    private void cacheCaptionNameToHrPageCache() {
        HRPageCache pageCache = new HRPageCache(this.getPageCache());
        String name = getModel().getDataEntity().getString("name");
        if (!SWCStringUtils.isEmpty(name)) {
            String format = ResManager.loadKDString("定调薪方案-%s版本", "AdjApprScmEdit_3", "swc-hcdm-formplugin");
            Map<String, Object> customParamMap = Maps.newHashMap();
            customParamMap.put("caption", String.format(Locale.ROOT, format, name));
            pageCache.put("customParamMap", customParamMap);
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = (String) evt.getNodeId();
        switch (nodeId) {
        case "100001":
            break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Each case reacts to one field, and the country handling after the switch runs for every
        // changed property, not just the three cases.
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        e.getChangeSet()[0].getNewValue();
        switch (name) {
            case "enableconfirm":
                Boolean isEnableconfirm = (Boolean)this.getModel().getValue("enableconfirm");
                // Turning confirmation off clears the templates, scope and password type. It
                // clears datasyncondition only when it holds "2", because
                // setMustInputByEnableConfirmField hides that option while confirmation is off.
                // Turning it on sets the scope to "B".
                if (!isEnableconfirm) {
                    this.getModel().setValue("adjconfirmtpl", (Object)null);
                    this.getModel().setValue("decconfirmtpl", (Object)null);
                    this.getModel().setValue("confirmapplyscope", (Object)null);
                    this.getModel().setValue("passwordtype", (Object)null);
                    String datasyncondition = (String) this.getModel().getValue("datasyncondition");
                    if ("2".equals(datasyncondition)) {
                        this.getModel().setValue("datasyncondition", (Object)null);
                    }
                }else {
                    this.getModel().setValue("confirmapplyscope", "B");
                }
                // Called after the values change so required marks and visibility are computed
                // from the new enable flag and scope.
                this.setMustInputByEnableConfirmField();
                break;
            case "datasyncondition":
                // 转入方案数据适用条件
                String datasyncondition = (String) this.getModel().getValue("datasyncondition");
                // Leaving option "2" clears transcondition before hiding it, so no hidden
                // condition value stays on the record.
                if ("2".equals(datasyncondition)) {
                    this.getView().setVisible(true, "transcondition");
                } else {
                    getModel().setValue("transcondition", null);
                    this.getView().setVisible(false, "transcondition");
                }
                FieldEdit transcondition  = (FieldEdit) this.getControl("transcondition");
                transcondition.setMustInput("2".equals(datasyncondition));
                break;
            case "confirmapplyscope":
                // 确认申请范围
                this.setMustInputByEnableConfirmField();
                DynamicObject dataEntity = this.getModel().getDataEntity();
                String confirmApplyScope = dataEntity.getString("confirmapplyscope");
                // This mirrors the flags in setMustInputByEnableConfirmField: scope "A" keeps only
                // decconfirmtpl, "B" keeps only adjconfirmtpl, and "AB" clears neither.
                if ("A".equals(confirmApplyScope)) {
                    this.getModel().setValue("adjconfirmtpl", (Object)null);
                }
                if ("B".equals(confirmApplyScope)) {
                    this.getModel().setValue("decconfirmtpl", (Object)null);
                }
                break;
        }

        // Built anew on every change. The country field uses the clear-country confirmation
        // message, and delAfterConfirm(true) is passed to the policy.
        CountryPolicy countryPolicy = CountryPolicy.createInstance()
                .putErrorInfoEnum("country", HCDMErrInfoEnum.COMMON_CLEAR_COUNTRY_CONFIRM)
                .delAfterConfirm(true).build();
        // 国家地区变化的处理
        CountryHelper.propertyChangedForCountry(this, e, countryPolicy);
    }

    /**
     * 根据是否启用定调薪设置字段动态必录和显示
     */
    private void setMustInputByEnableConfirmField() {
        // Worked cases: with confirmation on and scope "AB", both templates are visible and
        // required. With scope "A", only decconfirmtpl is. With confirmation off, both templates,
        // password type and scope are hidden and optional, whatever the stored scope.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        boolean enableConfirm = dataEntity.getBoolean("enableconfirm");
        String confirmApplyScope = dataEntity.getString( "confirmapplyscope");
        FieldEdit adjConfirmtpl = (FieldEdit) this.getControl("adjconfirmtpl");
        FieldEdit decConfirmtpl = (FieldEdit) this.getControl("decconfirmtpl");
        FieldEdit confirmApplyScopeEdit = (FieldEdit) this.getControl("confirmapplyscope");
        FieldEdit passwordType = (FieldEdit) this.getControl("passwordtype");
        boolean isAdj = ((enableConfirm && "B".equals(confirmApplyScope))
                || (enableConfirm && "AB".equals(confirmApplyScope)));
        boolean isDec = ((enableConfirm && "A".equals(confirmApplyScope))
                || (enableConfirm && "AB".equals(confirmApplyScope)));
        adjConfirmtpl.setMustInput(isAdj);
        decConfirmtpl.setMustInput(isDec);
        passwordType.setMustInput(enableConfirm);
        confirmApplyScopeEdit.setMustInput(enableConfirm);
        this.getView().setVisible(isAdj,"adjconfirmtpl");
        this.getView().setVisible(isDec,"decconfirmtpl");
        this.getView().setVisible(enableConfirm, "passwordtype", "confirmapplyscope");
        // The combo items are rebuilt from the property's metadata on every call, so each call
        // starts from the full list. Only the item valued "2" follows the enable flag; every other
        // item keeps its default visibility.
        ComboEdit dataSynCondition = (ComboEdit) getControl("datasyncondition");
        ComboProp comboProp = (ComboProp)dataSynCondition.getProperty();
        List<ValueMapItem> comboItems = comboProp.getComboItems();
        List<ComboItem> items = new ArrayList<>(comboItems.size());
        for (ValueMapItem item : comboItems) {
            String itemValue = item.getValue();
            ComboItem comboItem = new ComboItem(item.getName(), itemValue);
            // 设置“转入方案数据适用条件”启用定调薪选项可见与不可见
            if("2".equals(itemValue)){
                comboItem.setItemVisible(enableConfirm);
            }
            items.add(comboItem);
        }
        dataSynCondition.setComboItems(items);
    }

    /**
     * F7选择前设置过滤条件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The approval workflow lookup is limited to entries whose entrabill is hcdm_applybill.
        // Both template lookups are filtered by the record's country through CountryHelper.
        String property = beforeF7SelectEvent.getProperty().getName();
        switch (property) {
        case "apprwf":
            beforeF7SelectEvent.addCustomQFilter(new QFilter("entrabill", "=", "hcdm_applybill"));
            break;
        case "adjconfirmtpl":
            // 按国家地区过滤确认模板
            CountryHelper.beforeF7SelectForCountry(this, beforeF7SelectEvent, Collections.singletonList("adjconfirmtpl"));
            break;
        case "decconfirmtpl":
            // 按国家地区过滤确认模板
            CountryHelper.beforeF7SelectForCountry(this, beforeF7SelectEvent, Collections.singletonList("decconfirmtpl"));
            break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        switch (key) {
            // Only the confirm-change operation is intercepted; every other operation passes
            // through unchanged.
            case AUDITCONFIRM_CHANGE:
                // 操作二次确认：是否有进行中的定调薪申请
                confirmChange(args,formOperate);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // After a successful save both buttons are hidden. The call below then shows them again
        // only when status is "B", so after saving they end up visible only for that status. A
        // failed or null result leaves the current visibility unchanged.
        switch (args.getOperateKey()) {
            case "save":
                OperationResult operationResult = args.getOperationResult();
                if (operationResult != null && operationResult.isSuccess()) {
                    getView().setVisible(Boolean.FALSE,"bar_disable", "bar_enable");
                }
                break;
            default:
                break;
        }
        // 设置启用/禁用按钮可见性
        setDisableButtonVisiable();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        switch (actionId) {
            // Only the confirmation form opened by showConfirmForm is handled here; other
            // callbacks fall through.
            case CALLBACKID_AUDITCONFIRM_CHANGET:
                confirmIsChange(event);
                break;
            default:
                break;
        }
    }

    /**
     * 方案国家地区确认结果
     * @param messageBoxClosedEvent 事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Applies the DELETE_DATA_ONLY clear policy to adjconfirmtpl when the user answers the
        // country-change prompt. CountryHelper reads the answer from the message box event.
        CountryPolicy countryPolicy = CountryPolicy.createInstance()
                .putErrorInfoEnum("country", HCDMErrInfoEnum.COMMON_CLEAR_COUNTRY_CONFIRM)
                .putClearPolicy("adjconfirmtpl", CountryPolicy.ClearDataPolicyEnum.DELETE_DATA_ONLY, false)
                .build();
        // 国家地区确认结果
        CountryHelper.confirmCallBackForCountry(this, messageBoxClosedEvent, countryPolicy);
    }

    private void confirmIsChange(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        // Any return value other than Boolean true, including null when the form is closed without
        // a choice, does nothing, so the cancelled operation stays cancelled.
        if (returnData instanceof Boolean) {
            Boolean isChange = (Boolean) returnData;
            if (isChange){
                // Setting flagConfirmChange on the new option makes confirmChange skip the bill
                // query on this second pass, which prevents the prompt from reopening endlessly.
                OperateOption op = OperateOption.create();
                op.setVariableValue("flagConfirmChange", Boolean.TRUE.toString());
                this.getView().invokeOperation(AUDITCONFIRM_CHANGE,op);
            }
        }
    }

    /**
     * 变更二次确认，如果有进行中的方案申请，给出提示
     */
    private void confirmChange(BeforeDoOperationEventArgs args,FormOperate formOperate) {
        // First pass: with no flag on the option, it queries in-progress bills for the scheme's
        // boid. When there are none, it sets the flag and lets the operation proceed. When there
        // are some, it cancels the operation and opens the confirmation form, whose callback
        // re-invokes the operation with the flag.
        OperateOption option = formOperate.getOption();
        Long beforeAdjScmId =  this.getView().getModel().getDataEntity().getLong("boid");
        RefObject<String> refObject = new RefObject<>();
        // Only the presence of the variable is tested; its value is never read, so any value set
        // under this name skips the check.
        boolean hasFlag = option.tryGetVariableValue("flagConfirmChange", refObject);
        if (!hasFlag) {
            DynamicObjectCollection adjBills = AdjApprscmHelper.queryOnWayAdjBillByAdjScmId(beforeAdjScmId);
            // A null result is treated the same as an empty one and lets the operation continue
            // without a prompt.
            if (null == adjBills || adjBills.isEmpty()) {
                option.setVariableValue("flagConfirmChange", Boolean.TRUE.toString());
                return;
            } else {
                args.setCancel(true);
            }
            this.showConfirmForm(adjBills);
        }
    }

    private void showConfirmForm(DynamicObjectCollection adjBills) {
        // Builds one warning line per bill by substituting its bill number into {0}, so bill
        // number "X01" gives the loaded message with "X01" in place of {0}.
        List<String> allWorningMsg = Lists.newArrayListWithExpectedSize(adjBills.size());;
        String title = ResManager.loadKDString("方案已被定调薪申请单引用，是否继续？", "AdjApprScmEdit_1",  "swc-hcdm-formplugin");
        String billNoMessage = ResManager.loadKDString("申请单单据编号：{0}", "AdjApprScmEdit_2", "swc-hcdm-formplugin");
        for (DynamicObject adjBill : adjBills) {
            String billno = adjBill.getString("billno");
            String format = MessageFormat.format(billNoMessage, billno);
            allWorningMsg.add(format);
        }
        // Passing this plugin with CALLBACKID_AUDITCONFIRM_CHANGET in the CloseCallBack is what
        // routes the user's answer back to closedCallBack.
        FormShowParameter operationConfirmParameter = SWCShowFormServiceHelper.getOperationConfirmParameter(
                new CloseCallBack(this,CALLBACKID_AUDITCONFIRM_CHANGET),
                ResManager.loadKDString("确认变更","AdjApprScmEdit_0","swc-hcdm-formplugin"),
                title,
                allWorningMsg);
        this.getView().showForm(operationConfirmParameter);
    }

    /**
     * 获取赋值字段信息
     */
    public StringJoiner getChangedInfoOfRefField(boolean isGeneral) {
        // Reads the full data entity and the country id. It then fills a map keyed in the order of
        // the two error types, through CountryHelper.getSortLinkedMap, and returns the joined
        // messages from CountryHelper.getErrMsg.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        long countryId = dataEntity.getLong("country.id");
        Map<HCDMErrInfoEnum, StringJoiner> errMsgMap = CountryHelper.getSortLinkedMap(
                Arrays.asList(HCDMErrInfoEnum.COMMON_ADJ_DC_CFG, HCDMErrInfoEnum.COMMON_ADJ_CFM_TMPL));
        // Only adjconfirmtpl is checked against the country, and only while confirmation is
        // enabled; otherwise the map keeps whatever getSortLinkedMap created.
        if (dataEntity.getBoolean("enableconfirm")) {
            // 调薪方案定调薪配置
            CountryHelper.setErrMsgMap(countryId, errMsgMap, dataEntity.getDynamicObject("adjconfirmtpl"), false,
                    HCDMErrInfoEnum.COMMON_ADJ_CFM_TMPL);
        }
        return CountryHelper.getErrMsg(errMsgMap);
    }

    /**
     * 设置启用/禁用按钮可见性
     */
    private void setDisableButtonVisiable() {
        // Only ever shows the buttons for status "B"; for any other status, visibility stays as
        // earlier code left it.
        String status = getModel().getDataEntity().getString("status");
        if (SWCStringUtils.equals(status, "B")) {
            this.getView().setVisible(Boolean.TRUE,"bar_disable", "bar_enable");
        }
    }
}
