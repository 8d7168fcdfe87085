/* Stand-in for the platform: the base of grids, with the state the client reports. */
package kd.bos.form.control;

public class AbstractGrid extends Control {
    public static class GridState {
        private final int focusRow;

        public GridState(int focusRow) {
            this.focusRow = focusRow;
        }

        public int getFocusRow() {
            return focusRow;
        }

        private int pageRows;
        private int currentPageIndex = 1;

        /** The state of a paged grid: its rows a page and the page shown (from 1). */
        public GridState(int focusRow, int pageRows, int currentPageIndex) {
            this(focusRow);
            this.pageRows = pageRows;
            this.currentPageIndex = currentPageIndex;
        }

        public Integer getPageRows() {
            return pageRows;
        }

        public Integer getCurrentPageIndex() {
            return currentPageIndex;
        }

        private int[] selectedRows = new int[0];

        /** The rows the user selected in the grid. */
        public int[] getSelectedRows() {
            return selectedRows;
        }

        public GridState withSelectedRows(int[] rows) {
            this.selectedRows = rows;
            return this;
        }
    }
}
