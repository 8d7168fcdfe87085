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
}
