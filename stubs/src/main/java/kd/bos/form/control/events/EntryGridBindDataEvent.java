/* Stand-in for the platform: an entry grid is bound to its rows. */
package kd.bos.form.control.events;

import java.util.EventObject;

public class EntryGridBindDataEvent extends EventObject {
    public EntryGridBindDataEvent(Object source) {
        super(source);
    }

    /** The rows of the grid's entry. */
    public java.util.List<kd.bos.entity.datamodel.RowDataEntity> getRows() {
        kd.bos.form.control.EntryGrid grid = (kd.bos.form.control.EntryGrid) getSource();
        kd.bos.dataentity.entity.DynamicObjectCollection rows = grid.getView().getModel().getEntryEntity(grid.getKey());
        java.util.List<kd.bos.entity.datamodel.RowDataEntity> list = new java.util.ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            list.add(new kd.bos.entity.datamodel.RowDataEntity(i, rows.get(i)));
        }
        return list;
    }
}
