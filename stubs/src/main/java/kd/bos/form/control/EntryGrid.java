/* Stand-in for the platform: the grid of an entry: its package-data and hyperlink listeners and the row colours set. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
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
}
