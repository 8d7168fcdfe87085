/* Stand-in for the platform: an open list as its plug-ins see it. */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    ListSelectedRowCollection getSelectedRows();

    String getBillFormId();

    void refresh();

    Object getFocusRowPkId();

    kd.bos.entity.datamodel.ListSelectedRow getCurrentSelectedRowInfo();

    void clearSelection();
}
