/* Stand-in for the platform: the grid of a list, with its focused row. */
package kd.bos.list;

import kd.bos.form.control.Control;

public class BillList extends Control {
    private Object focusRowPkId;

    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    public void setFocusRowPkId(Object focusRowPkId) {
        this.focusRowPkId = focusRowPkId;
    }
}
