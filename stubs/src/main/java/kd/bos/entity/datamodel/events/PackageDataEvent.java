/* Stand-in for the platform: the event while a grid cell's data is packed for the client; a listener may replace a combo's options. */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.List;

public class PackageDataEvent extends EventObject {
    private final int row;
    private List<Object> comboList;

    public PackageDataEvent(Object source, int row) {
        super(source);
        this.row = row;
    }

    public int getRowIndex() {
        return row;
    }

    public List<Object> getComboList() {
        return comboList;
    }

    public void setComboList(List<Object> comboList) {
        this.comboList = comboList;
    }
}
