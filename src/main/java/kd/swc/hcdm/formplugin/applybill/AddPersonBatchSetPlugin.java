/*
 * Fills a batch-setting form for adding people from parameters passed by a parent bill. When the
 * form opens, registerListener attaches this plugin as the before-F7-select listener on eight
 * base-data fields and as the click listener on the cancel, OK and "confirm and new" buttons.
 * After a new record is created, afterCreateNewData copies adjustment reason, country, currency,
 * effective date, adjustment scheme and standard items from the parent parameters into the model.
 * The visibility handler then runs last.
 */
package kd.swc.hcdm.formplugin.applybill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.swc.hcdm.common.enums.AdjAttributionTypeEnum;
import kd.swc.hcdm.business.domain.applybill.helper.ApplyBillPermCommonHelper;
import kd.swc.hcdm.business.domain.country.CountryHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.formplugin.web.SWCBaseFormPlugin;

import org.apache.commons.collections4.MapUtils;

/**
 * 人员一键设置页面插件
 */
public class AddPersonBatchSetPlugin extends SWCBaseFormPlugin implements BeforeF7SelectListener {

    /**
     * Logger used here only to warn when the effective date from the parent parameters cannot be
     * parsed.
     */
    private static final Log LOGGER = LogFactory.getLog(AddPersonBatchSetPlugin.class);

    private static final String ENTITY_SALARYADJRSN = "hsbs_salaryadjustrsn";
    private static final String ENTITY_CURRENCY = "bd_currency";
    private static final String ENTITY_SALARYADJSCM = "hcdm_salaryadjscm";
    private static final String ENTITY_STANDARDITEM = "hsbs_standarditem";
    private static final String ENTITY_COUNTRY = "bd_country";

    private static final String FIELD_MULADJFILEV = "muladjfilev";
    private static final String FIELD_SALARYADJRSN = "entsalaryadjrsn";
    private static final String FIELD_SALARYADJSCM = "entsalaryadjscm";
    private static final String FIELD_STANDARDITEM = "stditem";
    private static final String FIELD_CURRENCY = "currency";
    private static final String FIELD_FREQUENCY = "frequency";
    private static final String FIELD_SALARYGRADE = "salarygrade";
    private static final String FIELD_SALARYRANK = "salaryrank";
    private static final String FIELD_ACTUALRANGE = "actualrange";
    private static final String FIELD_ACTUALAMOUNT = "actualamount";
    private static final String FIELD_AMOUNT = "amount";
    private static final String FIELD_ISSEND = "issend";
    private static final String FIELD_STARTDATE = "startdate";
    private static final String FIELD_ENDDATE = "enddate";
    private static final String FIELD_COUNTRY = "billcountry";

    private JSONObject parentBillParam;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Collects the base-data edits in one array so the same before-F7-select listener, this
        // plugin, is attached to each one in a single loop.
        BasedataEdit[] f7Fields = new BasedataEdit[]{
                getView().getControl(FIELD_MULADJFILEV),
                getView().getControl(FIELD_SALARYADJRSN),
                getView().getControl(FIELD_SALARYADJSCM),
                getView().getControl(FIELD_STANDARDITEM),
                getView().getControl(FIELD_CURRENCY),
                getView().getControl(FIELD_FREQUENCY),
                getView().getControl(FIELD_SALARYGRADE),
                getView().getControl(FIELD_SALARYRANK)
        };
        for (BasedataEdit f7Field : f7Fields) {
            // Null entries are skipped, so a field that the form layout lacks does not cause a
            // NullPointerException during registration.
            if (f7Field != null) {
                f7Field.addBeforeF7SelectListener(this);
            }
        }
        // 取消按钮、确定按钮、确定并新增按钮 监听器
        Button cancelBtn = this.getView().getControl("btncancel");
        // The buttons are not null-checked as the F7 fields are, so all three controls must exist
        // on the form or registration fails.
        cancelBtn.addClickListener(this);
        Button okBtn = this.getView().getControl("btnok");
        okBtn.addClickListener(this);
        Button okAndNewBtn = this.getView().getControl("btn_confirm_and_new");
        okAndNewBtn.addClickListener(this);
    }

    /**
     * 新建数据后，执行初始化
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Defaults are applied right after the new data is created, before the user can edit
        // anything, so they read as initial values.
        initDefaultValuesFromParentBillParam();
    }

    /**
     * 初始化人员一键设置传入的表单参数值
     */
    private void initDefaultValuesFromParentBillParam() {
        JSONObject param = getParentBillParam();
        // Without parent parameters the form keeps its empty defaults and no field is touched.
        if (param == null) {
            return;
        }

        IDataModel model = this.getModel();

        // Raw parameter values are passed straight to the model, so a missing key sets the field
        // to null instead of leaving it unchanged.
        model.setValue(FIELD_SALARYADJRSN, parseParamValue(param, "salaryadjrsn"));
        model.setValue(FIELD_COUNTRY, parseParamValue(param, "billcountry"));
        model.setValue(FIELD_CURRENCY, parseParamValue(param, "billcurrency"));
        
        // The date is turned into a string with String.valueOf and parsed into both startdate and
        // tempeffectivedate. If parsing fails, a warning is logged, both fields stay unset, and
        // the rest of the initialisation still runs.
        Object effectiveDate = parseParamValue(param, "effectivedate");
        if (effectiveDate != null) {
            try {
                this.getModel().setValue("startdate", SWCDateTimeUtils.parseDate(String.valueOf(effectiveDate)));
                this.getModel().setValue("tempeffectivedate", SWCDateTimeUtils.parseDate(String.valueOf(effectiveDate)));
            } catch (ParseException ex) {
                LOGGER.warn("Failed to parse effective date", ex);
            }
        }
        
        model.setValue(FIELD_SALARYADJSCM, parseParamValue(param, "salaryadjscm"));
        // The standard item field holds several base-data values, so it is filled through a helper
        // instead of a single setValue.
        setMulBasedataFieldFromParam(param, "stditem", FIELD_STANDARDITEM);
        model.setValue(FIELD_COUNTRY, parseParamValue(param, "billcountry"));
        // Runs after every default is already in the model, so it sees the final initial values.
        handleDecadjtypeVisibility();
    }

    private Object parseParamValue(JSONObject param, String paramKey) {
        // A missing key and a key mapped to null both return null, so callers cannot tell the two
        // cases apart.
        if (!param.containsKey(paramKey)) return null;
        return param.get(paramKey);
    }


    /**
     * 单据头传入的默认值（自定义参数 parentBillParam 的 JSON）
     */
    private JSONObject getParentBillParam() {
        if (parentBillParam == null) {
            String paramStr = this.getView().getFormShowParameter().getCustomParam("parentBillParam");
            parentBillParam = paramStr == null ? null : JSON.parseObject(paramStr);
        }
        return parentBillParam;
    }

    /**
     * 多选基础资料字段按参数中的id数组赋值
     */
    private void setMulBasedataFieldFromParam(JSONObject param, String paramKey, String fieldKey) {
        JSONArray ids = param.getJSONArray(paramKey);
        if (ids != null && !ids.isEmpty()) {
            this.getModel().setValue(fieldKey, ids.toArray());
        }
    }

    /**
     * 调薪类型只在调薪原因归属为调薪时显示
     */
    private void handleDecadjtypeVisibility() {
        DynamicObject salaryAdjRsn = (DynamicObject) this.getModel().getValue(FIELD_SALARYADJRSN);
        boolean adj = salaryAdjRsn != null
            && AdjAttributionTypeEnum.ADJATTRTYPE.getCode().equals(salaryAdjRsn.getString("attributiontype"));
        this.getView().setVisible(adj, "decadjtype");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (FIELD_SALARYADJRSN.equals(e.getProperty().getName())) {
            handleDecadjtypeVisibility();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        List<QFilter> filters = evt.getCustomQFilters();
        JSONObject param = getParentBillParam();
        long orgId = param == null ? 0L : param.getLongValue("org");
        switch (fieldKey) {
            case FIELD_MULADJFILEV:
                // 当前版本、已审核、单据组织与国家/地区下的定调薪档案，且在数据权限内
                filters.add(new QFilter("iscurrentversion", "=", "1"));
                filters.add(new QFilter("status", "=", "C"));
                // as the bill's add-person picker: audited files, not lapsed or abandoned (the entry import refuses the rest)
                filters.add(new QFilter("filestatus", "not in", java.util.Arrays.asList("A", "B", "D", "E")));
                filters.add(new QFilter("org", "=", orgId));
                filters.add(new QFilter("country", "=", this.getModel().getDataEntity().getLong(FIELD_COUNTRY + ".id")));
                QFilter dataRule = SWCPermissionServiceHelper.getDataRuleForBdProp(SWCPermissionServiceHelper.getCheckRightAppId(getView(), "0VO5EV13=I9W"),
                    "hcdm_adjfileinfo", "adminorg");
                if (dataRule != null) {
                    filters.add(dataRule);
                }
                evt.getFormShowParameter().setMultiSelect(true);
                break;
            case FIELD_SALARYADJRSN:
                // 与单据头调薪原因同一归属类型、组织可用、已审核且可用
                QFilter bdFilter = SWCPermissionServiceHelper.getBaseDataFilter(ENTITY_SALARYADJRSN, orgId);
                if (bdFilter != null) {
                    filters.add(bdFilter);
                }
                filters.add(new QFilter("status", "=", "C").and("enable", "=", "1"));
                DynamicObject[] headRsn = param == null ? new DynamicObject[0]
                    : BusinessDataServiceHelper.load(ENTITY_SALARYADJRSN, "attributiontype", new QFilter[] {new QFilter("id", "=", param.getLongValue("salaryadjrsn"))});
                if (headRsn.length > 0) {
                    filters.add(new QFilter("attributiontype", "=", headRsn[0].getString("attributiontype")));
                }
                break;
            case FIELD_SALARYADJSCM:
            case FIELD_STANDARDITEM:
                if (CountryHelper.checkInvalidAndSetFilter(this, evt.getProperty(), null, filters, true)) {
                    evt.setCancel(true);
                    return;
                }
                if (FIELD_STANDARDITEM.equals(fieldKey)) {
                    filters.add(new QFilter("biztype", "like", "%,1,%").or("biztype", "=", "1"));
                }
                break;
            case FIELD_CURRENCY:
            case FIELD_FREQUENCY:
                filters.add(new QFilter("enable", "=", "1"));
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String key = ((Control) evt.getSource()).getKey();
        boolean confirm = "btnok".equals(key) || "btn_confirm_and_new".equals(key);
        if (confirm && CollectionUtils.isEmpty(this.getModel().getDataEntity().getDynamicObjectCollection(FIELD_MULADJFILEV))) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择定调薪档案。", "AddPersonBatchSetPlugin_0", "swc-hcdm-formplugin"));
            evt.setCancel(true);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btncancel".equals(key)) {
            this.getView().close();
        } else if ("btnok".equals(key) || "btn_confirm_and_new".equals(key)) {
            addPerson("btnok".equals(key));
        }
    }

    /**
     * 把设置值和所选档案交给单据的添加人员操作；确定后关闭，确定并新增时清空所选档案继续添加
     */
    private void addPerson(boolean closeAfterDone) {
        DynamicObject data = this.getModel().getDataEntity();
        Set<Long> adjFileBoIds = data.getDynamicObjectCollection(FIELD_MULADJFILEV).stream()
            .map(row -> row.getLong("fbasedataid.boid")).collect(Collectors.toCollection(HashSet::new));
        Map<String, Object> batchSetParams = new HashMap<>(16);
        for (String field : new String[] {FIELD_SALARYADJRSN, FIELD_SALARYADJSCM, FIELD_CURRENCY, FIELD_FREQUENCY, FIELD_SALARYGRADE, FIELD_SALARYRANK}) {
            long id = data.getLong(field + ".id");
            if (id != 0L) {
                batchSetParams.put(field, id);
            }
        }
        if (data.getLong(FIELD_SALARYADJRSN + ".id") != 0L) {
            batchSetParams.put("entsalaryadjrsn.attributiontype", data.getString(FIELD_SALARYADJRSN + ".attributiontype"));
        }
        List<Long> stdItems = data.getDynamicObjectCollection(FIELD_STANDARDITEM).stream()
            .map(row -> row.getLong("fbasedataid.id")).collect(Collectors.toCollection(ArrayList::new));
        if (!stdItems.isEmpty()) {
            batchSetParams.put(FIELD_STANDARDITEM, stdItems);
        }
        for (String field : new String[] {FIELD_ACTUALRANGE, FIELD_ACTUALAMOUNT, FIELD_AMOUNT, FIELD_STARTDATE, FIELD_ENDDATE}) {
            Object value = data.get(field);
            if (value instanceof Date || value instanceof java.math.BigDecimal && ((java.math.BigDecimal) value).signum() != 0) {
                batchSetParams.put(field, value);
            }
        }
        if (data.getBoolean(FIELD_ISSEND)) {
            batchSetParams.put(FIELD_ISSEND, Boolean.TRUE);
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("batchSetParams", SerializationUtils.serializeToBase64(batchSetParams));
        option.setVariableValue("adjfileboids", SerializationUtils.serializeToBase64(adjFileBoIds));
        option.setVariableValue("closeafterdone", String.valueOf(closeAfterDone));
        option.setVariableValue("batchSetPageId", this.getView().getPageId());
        IFormView parentView = this.getView().getParentView();
        parentView.invokeOperation("donothing_batch_add_person", option);
        this.getView().sendFormAction(parentView);
        if (closeAfterDone) {
            this.getView().close();
        } else {
            this.getModel().setValue(FIELD_MULADJFILEV, null);
        }
    }
}
