/* Stand-in for the platform: a split container; hidden panels are recorded in the view. */
package kd.bos.form.control;


public class SplitContainer extends Control {
    public void hidePanel(SplitDirection direction, boolean hide) {
        state("hide" + direction.name(), hide);
    }
}
