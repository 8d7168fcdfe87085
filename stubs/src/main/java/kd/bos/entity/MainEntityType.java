/* Stand-in for the platform: the main type of an entity, read from its metadata file. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends EntityType {
    public MainEntityType(String name) {
        super(name);
    }

    /** The entity's name from its metadata ("name"), else its id. */
    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        String name = kd.bos.standin.Meta.raw(getName()).getString("name");
        return new kd.bos.dataentity.entity.LocaleString(name == null ? getName() : name);
    }

    /** The entity itself and its entries, by key. */
    public java.util.Map<String, EntityType> getAllEntities() {
        java.util.Map<String, EntityType> all = new java.util.LinkedHashMap<>();
        all.put(getName(), this);
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : getProperties()) {
            if (p instanceof kd.bos.entity.property.EntryProp) {
                all.put(p.getName(), (EntityType) ((kd.bos.entity.property.EntryProp) p).getItemType());
            }
        }
        return all;
    }
}
