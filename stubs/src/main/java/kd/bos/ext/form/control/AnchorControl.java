/* Stand-in for the platform: a quick-navigation control; the anchors it shows are recorded in the view. */
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.AnchorItems;
import kd.bos.form.control.Control;

public class AnchorControl extends Control {
    public void addItems(List<AnchorItems> items) {
        state("items", new ArrayList<>(items));
    }
}
