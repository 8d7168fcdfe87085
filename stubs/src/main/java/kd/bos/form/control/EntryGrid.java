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

    /**
     * Values the user writes into grid cells at once (by field: row and value): the listeners see them first and
     * may hold some back, the rest are set on the rows, then the listeners hear that the rows were set. The page's
     * settings hold: "BOS.setRowDataByNumberDisable" true takes no paste; "BOS.setRowDataByNumberAutoAddRow" false
     * (or a config with new rows disabled) drops the cells past the last row, else rows are added for them.
     */
    public void setRowData(java.util.Map<String, List<kd.bos.dataentity.Tuple<Integer, Object>>> values) {
        kd.bos.form.IPageCache cache = getView().getPageCache();
        if ("true".equals(cache.get("BOS.setRowDataByNumberDisable"))) {
            return;
        }
        int rows = getRowCount();
        if ("false".equals(cache.get("BOS.setRowDataByNumberAutoAddRow")) || Boolean.TRUE.equals(((kd.bos.mvc.base.BaseView) getView()).state(getKey()).get("addRowDisabled"))) {
            values.values().forEach(cells -> cells.removeIf(t -> t.item1 >= rows));
        } else {
            int last = values.values().stream().flatMap(List::stream).mapToInt(t -> t.item1).max().orElse(-1);
            for (int r = rows; r <= last; r++) {
                getView().getModel().createNewEntryRow(getEntryKey());
            }
        }
        kd.bos.form.control.events.EntryGridSetRowDataEvent e = new kd.bos.form.control.events.EntryGridSetRowDataEvent(this, values);
        rowDataListeners.forEach(l -> l.entryGridSetRowData(e));
        values.forEach((field, cells) -> cells.forEach(t -> getView().getModel().setValue(field, t.item2, t.item1)));
        rowDataListeners.forEach(l -> l.entryGridAfterSetRowData(e));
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
        if (splitPage) {
            // a paged grid shows its row count and its first page
            state("pagerow", pageRow);
            state("rowcount", getRowCount());
            state("pagedata", java.util.Arrays.asList(getEntryDataEntities(0, pageRow)));
        }
        for (EntryGridBindDataListener l : new ArrayList<>(bindListeners)) {
            l.entryGridBindData(new EntryGridBindDataEvent(this));
        }
    }

    private final EntryState entryState = new EntryState();

    public EntryState getEntryState() {
        return entryState;
    }

    /** The user selects rows: the first becomes the entry's current row. */
    public void selectRows(int... rows) {
        entryState.selectedRows = rows;
        if (rows.length > 0) {
            ((kd.bos.entity.datamodel.AbstractFormDataModel) getView().getModel()).setEntryCurrentRowIndex(getEntryKey(), rows[0]);
        }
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

    private String entryKey;
    private int pageRow;
    private boolean splitPage;

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public String getEntryKey() {
        return entryKey == null ? getKey() : entryKey;
    }

    /** Rows a page (state "pagerow" when bound). */
    public void setPageRow(int pageRow) {
        this.pageRow = pageRow;
    }

    public int getPageRow() {
        return pageRow;
    }

    public void setSplitPage(boolean splitPage) {
        this.splitPage = splitPage;
    }

    public boolean isSplitPage() {
        return splitPage;
    }

    /** Ends the building of a grid made at run time: its columns are sent again at the next bind. */
    public void endInit() {
        dataIndex = null;
    }

    /** The rows from start (inclusive) to end (exclusive) that the grid shows: those of its entry. */
    public kd.bos.dataentity.entity.DynamicObject[] getEntryDataEntities(int startIndex, int endIndex) {
        kd.bos.dataentity.entity.DynamicObjectCollection rows = getView().getModel().getEntryEntity(getEntryKey());
        int end = Math.min(endIndex, rows.size());
        return rows.subList(Math.min(startIndex, end), end).toArray(new kd.bos.dataentity.entity.DynamicObject[0]);
    }

    public int getRowCount() {
        return getView().getModel().getEntryEntity(getEntryKey()).size();
    }

    private int currentPageIndex = 1;

    /** The page the user shows (from 1). */
    public void selectPage(int pageIndex) {
        this.currentPageIndex = pageIndex;
    }

    public int getCurrentPageIndex() {
        return currentPageIndex;
    }

    /** The user clicks a hyperlink cell of the grid: its listeners hear it. */
    public void hyperLinkClick(String fieldName, int row) {
        kd.bos.form.events.HyperLinkClickEvent e = new kd.bos.form.events.HyperLinkClickEvent(this, fieldName, row);
        new ArrayList<>(hyperLinkListeners).forEach(l -> l.hyperLinkClick(e));
    }

    private final List<kd.bos.form.control.events.CellClickListener> cellClickListeners = new ArrayList<>();

    public void addCellClickListener(kd.bos.form.control.events.CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    /** The user's click on a cell. */
    public void cellClick(String fieldKey, int row) {
        kd.bos.form.control.events.CellClickEvent e = new kd.bos.form.control.events.CellClickEvent(this, fieldKey, row);
        new ArrayList<>(cellClickListeners).forEach(l -> l.cellClick(e));
    }
}
