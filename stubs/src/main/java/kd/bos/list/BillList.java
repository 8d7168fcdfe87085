/* Stand-in for the platform: the grid of a list, with its selected and focused rows. */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {
    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }

    public Object getFocusRowPkId() {
        return ((IListView) getView()).getFocusRowPkId();
    }

    public void refresh() {
        state("refreshed", true);
    }

    private String entityId;
    private String billFormId;

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }
}
