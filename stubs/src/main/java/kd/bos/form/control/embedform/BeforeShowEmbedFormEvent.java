/* Stand-in for the platform: the event before an embedded form is shown, with the parameter it opens with. */
package kd.bos.form.control.embedform;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

public class BeforeShowEmbedFormEvent extends EventObject {
    private final FormShowParameter showParameter;

    public BeforeShowEmbedFormEvent(EmbedForm source, FormShowParameter showParameter) {
        super(source);
        this.showParameter = showParameter;
    }

    public FormShowParameter getShowParameter() {
        return showParameter;
    }
}
