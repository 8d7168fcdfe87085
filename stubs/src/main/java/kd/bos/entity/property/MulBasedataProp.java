/* Stand-in for the platform: a field property of the entity metadata. */
package kd.bos.entity.property;

public class MulBasedataProp extends FieldProp {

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
}
