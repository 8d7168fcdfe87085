/* Stand-in for the platform: the grid of an entry: selected rows, row-data listeners and a default row filter. */
package kd.bos.form.control;


import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.control.events.EntryGridSetRowDataListener;

public class EntryGrid extends Control {
    private final List<EntryGridSetRowDataListener> rowDataListeners = new ArrayList<>();
    private int[] selectRows = new int[0];

    public void setSetRowDataConfig(EntryGridSetRowDataConfig config) {
        state("addRowDisabled", config.isAddRowDisabled());
    }

    public void addSetRowDataListener(EntryGridSetRowDataListener listener) {
        rowDataListeners.add(listener);
    }

    public List<EntryGridSetRowDataListener> getSetRowDataListeners() {
        return rowDataListeners;
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int... rows) {
        selectRows = rows;
    }

    public void getGridDataByDefaultFilterRow(List<SimpleFilterRow> filterRows) {
        state("filter", new ArrayList<>(filterRows));
    }
}
