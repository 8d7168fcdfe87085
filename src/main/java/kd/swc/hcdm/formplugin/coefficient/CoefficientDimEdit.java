/*
 * Limits the contrast property configurations offered for a coefficient dimension to those that
 * are bound to an entity object.
 */
package kd.swc.hcdm.formplugin.coefficient;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;

/**
 * 系数维度实体插件
 */
public final class CoefficientDimEdit extends AbstractBasePlugIn implements BeforeF7SelectListener {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit conf = this.getControl("contrastpropconf");
        conf.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        IDataEntityProperty property = beforeF7SelectEvent.getProperty();
        String name = property.getName();
        if ("contrastpropconf".equalsIgnoreCase(name)) {
            // Excludes configurations whose entityobject.id is blank or "0", so only
            // configurations linked to an entity can be chosen.
            beforeF7SelectEvent.addCustomQFilter(new QFilter("entityobject.id", "not in", new String[]{" ", "0"}));
        }

    }
}
