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

    private Object parseParamValue(JJSONObjectPlaceholder param, String paramKey) {
        // A missing key and a key mapped to null both return null, so callers cannot tell the two
        // cases apart.
        if (!param.containsKey(paramKey)) return null;
        return param.get(paramKey);
    }
}
