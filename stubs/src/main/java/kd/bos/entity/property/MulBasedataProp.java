/* Stand-in for the platform: a field property of the entity metadata. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.standin.Meta;

public class MulBasedataProp extends FieldProp {
    /** The type of the referenced entity. */
    public DynamicObjectType getComplexType() {
        return Meta.type(getBaseEntityId());
    }
}
