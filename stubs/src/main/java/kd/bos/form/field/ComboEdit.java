/* Stand-in for the platform: the editor of a combo field. */
package kd.bos.form.field;

public class ComboEdit extends FieldEdit {

    public kd.bos.entity.property.ComboProp getProperty() {
        return (kd.bos.entity.property.ComboProp) ((kd.bos.mvc.base.BaseView) getView()).getModel().getProperty(getKey());
    }

    /** The items offered, recorded in the view. */
    public void setComboItems(java.util.List<ComboItem> items) {
        state("items", items);
    }
}
