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
    }
}
