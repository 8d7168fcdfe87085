/* Stand-in for the platform: a custom client control; the data sent to it is recorded in its state "data". */
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    public void setData(Object data) {
        state("data", data);
    }
}
