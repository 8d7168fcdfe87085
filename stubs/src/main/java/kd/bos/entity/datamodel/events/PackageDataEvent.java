/* Stand-in for the platform: the packing of a grid cell for the client; a combo cell may get its own options. */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.List;

public class PackageDataEvent extends EventObject {
    private final int rowIndex;
    private List<Object> comboList;

    public PackageDataEvent(Object source, int rowIndex) {
        super(source);
        this.rowIndex = rowIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public List<Object> getComboList() {
        return comboList;
    }

    public void setComboList(List<Object> comboList) {
        this.comboList = comboList;
    }

    private kd.bos.dataentity.entity.DynamicObject rowData;
    private Object formatValue;

    /** A list cell: its source is the column description. */
    public PackageDataEvent(Object source, kd.bos.dataentity.entity.DynamicObject rowData, Object formatValue) {
        this(source, 0);
        this.rowData = rowData;
        this.formatValue = formatValue;
    }

    public String getColKey() {
        return ((kd.bos.entity.list.column.AbstractColumnDesc) getSource()).getKey();
    }

    public kd.bos.dataentity.entity.DynamicObject getRowData() {
        return rowData;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    public void setFormatValue(Object formatValue) {
        this.formatValue = formatValue;
    }
}
