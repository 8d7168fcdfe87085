/* Stand-in for the platform: a field property of the entity metadata. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.standin.Meta;

public class MulBasedataProp extends FieldProp {
    /** The type of the referenced entity. */
    public DynamicObjectType getComplexType() {
        return Meta.type(getBaseEntityId());
    }



    public java.util.List<Object> getRefBasedataPkValues(kd.bos.dataentity.entity.DynamicObjectCollection rows) {
        java.util.List<Object> pks = new java.util.ArrayList<>();
        if (rows != null) {
            rows.forEach(r -> pks.add(r.getLong("fbasedataid_id")));
        }
        return pks;
    }

    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getDynamicCollectionItemPropertyType() {
        return getItemType();
    }

    /** The basedata property of the rows (fbasedataid). */
    public kd.bos.dataentity.metadata.dynamicobject.DynamicProperty getRefBaseProp() {
        return getItemType().getProperty("fbasedataid");
    }
}
