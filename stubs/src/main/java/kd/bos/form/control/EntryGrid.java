/* Stand-in for the platform: the grid of an entry, with the rows the user selected. */
package kd.bos.form.control;

public class EntryGrid extends Control {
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
