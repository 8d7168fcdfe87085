/* Stand-in for the platform: the main type of an entity, read from its metadata file. */
package kd.bos.entity;


public class MainEntityType extends EntityType {
    public MainEntityType(String name) {
        super(name);
    }

    /** The entity and its entries' row types, by key. */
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

    /** The entity's name from its metadata ("name"), else its id. */
    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        String name = kd.bos.standin.Meta.raw(getName()).getString("name");
        return new kd.bos.dataentity.entity.LocaleString(name == null ? getName() : name);
    }

    /** A copy with copies of the properties, which a plug-in may change without touching the original. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        MainEntityType copy = new MainEntityType(getName());
        copy.setAlias(getAlias());
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : getProperties()) {
            copy.addProperty((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) ((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) p).clone());
        }
        return copy;
    }
}
