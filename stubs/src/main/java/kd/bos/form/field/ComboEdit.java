/* Stand-in for the platform: the editor of a combo field. */
package kd.bos.form.field;

public class ComboEdit extends FieldEdit {

    public kd.bos.dataentity.metadata.dynamicobject.DynamicProperty getProperty() {
        return ((kd.bos.mvc.base.BaseView) getView()).getModel().getProperty(getKey());
    }

    /** The items offered, recorded in the view. */
    public void setComboItems(java.util.List<ComboItem> items) {
        state("items", items);
    }
}
