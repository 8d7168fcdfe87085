/* Stand-in for the platform: the editor of a combo field. */
package kd.bos.form.field;

import kd.bos.entity.property.ComboProp;

public class ComboEdit extends FieldEdit {
    public ComboProp getProperty() {
        return (ComboProp) ((kd.bos.mvc.base.BaseView) getView()).getModel().getProperty(getKey());
    }
}
