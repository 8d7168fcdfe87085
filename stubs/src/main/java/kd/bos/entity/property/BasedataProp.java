/* Stand-in for the platform: a field property of the entity metadata. */
package kd.bos.entity.property;

public class BasedataProp extends FieldProp {

    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getComplexType() {
        return kd.bos.standin.Meta.type(getBaseEntityId());
    }

    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getDynamicComplexPropertyType() {
        return getComplexType();
    }

    /** The property a typed value is looked up by: the number. */
    public String getEditSearchProp() {
        return "number";
    }
}
