/* Stand-in for the platform: the grid of an entry: its package-data, hyperlink and bind listeners, the row colours set and
 * the column properties (recorded as states of the column key). */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends kd.bos.form.container.Container {
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();

    public void addPackageDataListener(PackageDataListener l) {
        packageDataListeners.add(l);
    }

    public void addHyperClickListener(HyperLinkClickListener l) {
        hyperLinkListeners.add(l);
    }

    public void setRowBackcolor(String color, int[] rows) {
        state("rowbackcolor " + color, rows);
    }

    /** Packs a cell for the client: the listeners may give a combo cell its own options. */
    public List<Object> packageData(Control cell, int row) {
        PackageDataEvent e = new PackageDataEvent(cell, row);
        packageDataListeners.forEach(l -> l.packageData(e));
        return e.getComboList();
    }

    private final List<kd.bos.form.control.events.EntryGridSetRowDataListener> rowDataListeners = new ArrayList<>();

    public void setSetRowDataConfig(EntryGridSetRowDataConfig config) {
        state("addRowDisabled", config.isAddRowDisabled());
    }

    public void addSetRowDataListener(kd.bos.form.control.events.EntryGridSetRowDataListener listener) {
        rowDataListeners.add(listener);
    }

    public int[] getSelectRows() {
        return entryState.getSelectedRows();
    }

    public void getGridDataByDefaultFilterRow(List<kd.bos.entity.filter.SimpleFilterRow> filterRows) {
        state("filter", new ArrayList<>(filterRows));
    }

    private final List<EntryGridBindDataListener> bindListeners = new ArrayList<>();

    public void addDataBindListener(EntryGridBindDataListener listener) {
        bindListeners.add(listener);
    }

    public void setColumnProperty(String column, String property, Object value) {
        ((kd.bos.mvc.base.BaseView) getView()).state(column).put(property, value);
    }

    /** The column of each runtime field editor as last sent to the client; null makes the next bind send them again. */
    private java.util.Map<String, Integer> dataIndex;

    /** Binds the grid: its listeners hear it; the columns of its runtime editors are recorded (state "columns"). */
    public void bindData() {
        if (dataIndex == null) {
            dataIndex = new java.util.LinkedHashMap<>();
            for (Control c : getItems()) {
                dataIndex.put(c.getKey(), dataIndex.size());
            }
            state("columns", new ArrayList<>(dataIndex.keySet()));
        }
        for (EntryGridBindDataListener l : new ArrayList<>(bindListeners)) {
            l.entryGridBindData(new EntryGridBindDataEvent(this));
        }
    }

    private final EntryState entryState = new EntryState();

    public EntryState getEntryState() {
        return entryState;
    }

    public void selectRows(int... rows) {
        entryState.selectedRows = rows;
    }

    public static class EntryState {
        private int[] selectedRows = new int[0];

        public int[] getSelectedRows() {
            return selectedRows;
        }
    }

    private final List<Control> items = new ArrayList<>();

    /** The column editors of the grid, as plug-ins add them at run time. */
    @Override
    public List<Control> getItems() {
        return items;
    }
}
