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

    /** The text a cell shows for the base data: its name, else its number. */
    public String getDisplayValue(kd.bos.dataentity.entity.DynamicObject value) {
        if (value == null) {
            return "";
        }
        String name = value.getString("name");
        return name == null || name.isEmpty() ? value.getString("number") : name;
    }
}
