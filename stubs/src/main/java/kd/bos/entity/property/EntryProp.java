/* Stand-in for the platform: a field property of the entity metadata. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {

    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType _collectionItemPropertyType;

    @Override
    public void setItemType(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType itemType) {
        super.setItemType(itemType);
        _collectionItemPropertyType = itemType;
    }

    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getDynamicCollectionItemPropertyType() {
        return getItemType();
    }

    /** A copy with its own row type (copies of the row properties), which a plug-in may extend without touching the original. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        EntryProp copy = (EntryProp) super.clone();
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType rows = getItemType();
        if (rows != null) {
            kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType t = rows instanceof kd.bos.entity.EntryType
                ? new kd.bos.entity.EntryType(rows.getName()) : new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(rows.getName());
            t.setAlias(rows.getAlias());
            for (kd.bos.dataentity.metadata.IDataEntityProperty rp : rows.getProperties()) {
                t.addProperty((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) ((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) rp).clone());
            }
            copy.setItemType(t);
        }
        return copy;
    }
}
