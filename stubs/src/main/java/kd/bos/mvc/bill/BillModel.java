/* Stand-in for the platform: the data model of a bill or form. */
package kd.bos.mvc.bill;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.mvc.base.BaseView;

public class BillModel extends AbstractFormDataModel {
    public BillModel(String entityId, BaseView view) {
        super(entityId, view);
    }

    public BillModel(kd.bos.entity.MainEntityType type, BaseView view) {
        super(type, view);
    }
}
