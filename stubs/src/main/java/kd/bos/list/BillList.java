/* Stand-in for the platform: the list grid of a list form: its selected rows; refresh re-reads the rows. */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;


public class BillList extends kd.bos.form.control.Control {
    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }

    public void refresh() {
        ((IListView) getView()).refresh();
    }
}
