/* Stand-in for the platform: default values from a bill type's field-control entries. */
package kd.bos.mvc.bill;


import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDefValueProvider;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class BillTypeDefValueProvider implements IDefValueProvider {
    private final long billTypeId;

    public BillTypeDefValueProvider(IFormView view, long billTypeId) {
        this.billTypeId = billTypeId;
    }

    public Object getDefValue(String fieldKey) {
        for (DynamicObject row : Store.query("bos_billtype", "fieldcontrolentry.fieldkey,fieldcontrolentry.defaultvalue",
            new QFilter[] {new QFilter("id", "=", billTypeId)}, null)) {
            if (fieldKey.equals(row.getString("fieldcontrolentry.fieldkey"))) {
                return row.get("fieldcontrolentry.defaultvalue");
            }
        }
        return null;
    }
}
