/* Stand-in for the platform: a click or double-click on a list row. */
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRow;

public class ListRowClickEvent extends EventObject {
    private final ListSelectedRow currentListSelectedRow;

    public ListRowClickEvent(Object source, ListSelectedRow row) {
        super(source);
        this.currentListSelectedRow = row;
    }

    public ListSelectedRow getCurrentListSelectedRow() {
        return currentListSelectedRow;
    }

    private kd.bos.entity.datamodel.ListSelectedRowCollection listSelectedRowCollection = new kd.bos.entity.datamodel.ListSelectedRowCollection();
    private boolean cancel;

    /** The rows selected in the list when the row was clicked. */
    public kd.bos.entity.datamodel.ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }

    public void setListSelectedRowCollection(kd.bos.entity.datamodel.ListSelectedRowCollection rows) {
        this.listSelectedRowCollection = rows;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
