/*
 * Form plugin for a single standard coefficient record. It presets the coefficient table from a
 * show parameter. While binding, it derives dimclass from the table's dimension, and
 * beforeF7Select uses dimclass to filter the dimension value picker. The dimension value is locked
 * on history pages and after the change operation.
 */
package kd.swc.hcdm.formplugin.coefficient;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCHisBaseDataSummaryEdit;

/**
 * 薪酬标准系数
 */
public final class CoefficientEdit extends SWCHisBaseDataSummaryEdit implements BeforeF7SelectListener {

    @Override
    public void initialize() {
        super.initialize();
        // Registers this plugin for picker or click events on these fields; see
        // addBeforeF7SelectListener for which control types get which listener.
        this.addBeforeF7SelectListener("admindivision");
        this.addBeforeF7SelectListener("dimvalue");
    }

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Set only when the caller passes coefficientTabId, for example when opening a new record
        // from a chosen table; otherwise the table is left empty.
        String coefficienttab = (String) formShowParameter.getCustomParam("coefficientTabId");
        if (coefficienttab != null) {
            this.getModel().setValue("coefficienttab", coefficienttab);
        }
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);

        // Resolves the table's dimension to its entity object number, which is the base data type
        // the dimension value picker must show.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        long dimId = dataEntity.getLong("coefficienttab.coefficientdim.id");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_coefficientdim");
        DynamicObject dimObject = helper.queryOriginalOne("contrastpropconf.entityobject.number", new QFilter[]{new QFilter("id", "=", dimId)});
        if (dimObject != null) {
            this.getModel().setValue("dimclass", dimObject.getString("contrastpropconf.entityobject.number"));
            // The derived dimclass would otherwise mark a freshly loaded record as changed.
            this.getModel().setDataChanged(false);
        }
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        if (BaseDataHisHelper.isHisPage(this.getView())) {
            this.disableField();
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        if ("dimvalue".equalsIgnoreCase(fieldKey)) {
            List<QFilter> filters = new ArrayList<>();
            DynamicObject dataEntity = this.getModel().getDataEntity();
            String dimClass = dataEntity.getString("dimclass");
            // Workplace dimensions show only records flagged ispermanworkplace; setCustomQFilters
            // replaces any earlier custom filters, and the permission filter below is then added
            // on top.
            if ("hbss_workplace".equalsIgnoreCase(dimClass)) {
                filters.add(new QFilter("ispermanworkplace", "=", "1"));
                beforeF7SelectEvent.setCustomQFilters(filters);
            }
            // Adds the data permission rule for the dimension's base data type within
            // hcdm_coefficient; when there is no rule, no filter is added.
            QFilter dimFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(
                    this.getCheckRightAppId("0VO5EV13=I9W"),
                    "hcdm_coefficient",
                    dimClass);
            if (dimFilter != null) {
                beforeF7SelectEvent.addCustomQFilter(dimFilter);
            }

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        switch (key) {
            //更换/替换
            case "change":
                this.disableField();
                break;
            default:
                break;
        }
    }

    private void disableField() {
        this.getView().setEnable(Boolean.FALSE, new String[]{"dimvalue"});
    }

    private void setFieldVisible(Boolean tag, String... keys) {
        for (String key : keys) {
            FieldEdit fieldEdit = (FieldEdit) this.getControl(key);
            fieldEdit.setVisible(key, tag);
        }
    }

    private void setFieldMustInput(Boolean tag, String... keys) {
        for (String key : keys) {
            FieldEdit fieldEdit = (FieldEdit) this.getControl(key);
            fieldEdit.setMustInput(tag);
        }
    }

    /**
     * BasedataEdit and MulBasedataEdit controls get this plugin as picker listener, TextEdit
     * controls get it as click listener, and any other control, or a missing one, is skipped.
     */
    private void addBeforeF7SelectListener(String... fields) {
        for (String filed : fields) {
            Control control = this.getView().getControl(filed);
            if (control instanceof BasedataEdit) {
                BasedataEdit basedataEdit = (BasedataEdit) control;
                basedataEdit.addBeforeF7SelectListener(this);
            }
            if (control instanceof TextEdit) {
                TextEdit textEdit = (TextEdit) this.getView().getControl(filed);
                textEdit.addClickListener(this);
            }
            if (control instanceof MulBasedataEdit) {
                ((MulBasedataEdit) control).addBeforeF7SelectListener(this);
            }
        }
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
    }

    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
    }
}
