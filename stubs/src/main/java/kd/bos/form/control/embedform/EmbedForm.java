/* Stand-in for the platform: a control that shows another form inside this one. */
package kd.bos.form.control.embedform;


import kd.bos.form.control.Control;

public class EmbedForm extends Control {
    private String refFormNumber;

    public String getRefFormNumber() {
        return refFormNumber;
    }

    public void setRefFormNumber(String refFormNumber) {
        this.refFormNumber = refFormNumber;
    }
}
