/* Stand-in for the platform: the editor of a field. */
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public void setMustInput(boolean mustInput) {
        state("mustinput", mustInput);
    }

    public void setVisible(String key, Boolean visible) {
        getView().setVisible(visible, key);
    }
}
