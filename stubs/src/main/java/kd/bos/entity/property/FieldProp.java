/* Stand-in for the platform: a field property of the entity metadata. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty {

    /** Sets the field's default (the form's default-value provider first) on the data entity. */
    public void applyDefaultValue(kd.bos.entity.datamodel.IDataModel model, kd.bos.dataentity.entity.DynamicObject dataEntity, int rowIndex) {
        kd.bos.entity.datamodel.IDefValueProvider provider = model.getService(kd.bos.entity.datamodel.IDefValueProvider.class);
        Object def = provider == null ? null : provider.getDefValue(getName());
        def = def == null ? getDefaultValue() : def;
        if (def != null) {
            dataEntity.set(getName(), kd.bos.standin.Store.convert(this, def));
        }
    }
}
