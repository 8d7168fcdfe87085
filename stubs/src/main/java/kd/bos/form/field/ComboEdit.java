/* Stand-in for the platform: a combo field's editor; the items it offers are recorded in the view. */
package kd.bos.form.field;

import java.util.List;


import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.mvc.base.BaseView;

public class ComboEdit extends FieldEdit {
    public DynamicProperty getProperty() {
        return ((BaseView) getView()).getModel().getProperty(getKey());
    }

    public void setComboItems(List<ComboItem> items) {
        state("items", items);
    }
}
