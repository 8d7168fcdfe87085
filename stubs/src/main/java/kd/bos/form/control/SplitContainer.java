/* Stand-in for the platform: a split container; a hidden side is recorded in its state "hide_<side>". */
package kd.bos.form.control;

public class SplitContainer extends Control {
    public void hidePanel(SplitDirection direction, boolean hide) {
        state("hide_" + direction, hide);
    }
}
