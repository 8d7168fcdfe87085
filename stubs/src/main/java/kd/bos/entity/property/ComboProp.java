/* Stand-in for the platform: a field property of the entity metadata. */
package kd.bos.entity.property;

public class ComboProp extends FieldProp {

    public Object getDefValue() {
        return getDefaultValue();
    }
}
