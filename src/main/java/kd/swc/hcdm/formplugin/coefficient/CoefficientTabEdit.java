/*
 * Form plugin for a standard coefficient table. It sorts the coefficient dimension picker by
 * index. When a table is copied, it clears a dimension that is disabled, so the copy does not
 * carry one over.
 */
package kd.swc.hcdm.formplugin.coefficient;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;

/**
 * 标准系数表
 */
public final class CoefficientTabEdit extends AbstractFormPlugin implements BeforeF7SelectListener {


    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        BasedataEdit dim = this.getControl("coefficientdim");
        dim.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCopyData(EventObject event) {
        super.afterCopyData(event);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // A copied table keeps its dimension only when that dimension is enabled; otherwise the
        // field is cleared and must be chosen again.
        boolean isDimEnable = dataEntity.getBoolean("coefficientdim.enable");
        if (!isDimEnable) {
            dataEntity.set("coefficientdim", null);
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {

        IDataEntityProperty property = event.getProperty();
        String name = property.getName();
        if ("coefficientdim".equalsIgnoreCase(name)) {
            ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
            ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
            // Orders the dimension list ascending by its index field, so dimensions appear in
            // their configured order.
            listFilterParameter.setOrderBy("index ASC");
        }

    }
}
