/* Stand-in for the platform: a field property of the entity metadata. */
package kd.bos.entity.property;

public class MulBasedataProp extends FieldProp {

    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getDynamicCollectionItemPropertyType() {
        return getItemType();
    }
}
