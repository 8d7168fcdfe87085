/* Stand-in for the platform: what a list is opened with: the entity listed, lookup mode, filters and preselected rows. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean lookUp;
    private boolean multiSelect;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private List<Object> selectedRows = new ArrayList<>();

    /** A list opens in the platform's list form unless a caller names another. */
    public ListShowParameter() {
        setFormId("bos_list");
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public List<Object> getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(Object[] rows) {
        this.selectedRows = new ArrayList<>(Arrays.asList(rows));
    }

    public void setSelectedRow(Object pk) {
        selectedRows.add(pk);
    }
}
