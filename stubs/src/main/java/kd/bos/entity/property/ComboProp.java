/* Stand-in for the platform: a field property of the entity metadata. */
package kd.bos.entity.property;

public class ComboProp extends FieldProp {

    private final java.util.List<kd.bos.entity.ValueMapItem> comboItems = new java.util.ArrayList<>();

    /** The items, from the metadata's "items" (value: name). */
    public java.util.List<kd.bos.entity.ValueMapItem> getComboItems() {
        return comboItems;
    }
}
