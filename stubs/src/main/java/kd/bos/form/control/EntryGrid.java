/* Stand-in for the platform: an entry grid and its selected rows. */
package kd.bos.form.control;

public class EntryGrid extends Control {
    private int[] selectedRows = new int[0];

    public void selectRows(int... rows) {
        selectedRows = rows;
    }

    public EntryGrid getEntryState() {
        return this;
    }

    public int[] getSelectedRows() {
        return selectedRows;
    }
}
