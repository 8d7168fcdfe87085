/* Stand-in for the platform: the main type of an entity, read from its metadata file. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }

    /** The entity's name from its metadata ("name"), else its id. */
    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        String name = kd.bos.standin.Meta.raw(getName()).getString("name");
        return new kd.bos.dataentity.entity.LocaleString(name == null ? getName() : name);
    }

    /** The header and the row types of its entries. */
    public java.util.List<kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType> getAllEntities() {
        java.util.List<kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType> list = new java.util.ArrayList<>();
        list.add(this);
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : getProperties()) {
            if (p instanceof kd.bos.entity.property.EntryProp) {
                list.add(((kd.bos.entity.property.EntryProp) p).getItemType());
            }
        }
        return list;
    }
}
