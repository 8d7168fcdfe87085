/* Stand-in for the platform: the message shown when an export is done, and the form it refers to. */
package kd.hr.expt.common.plugin;

public class BeforeShowConfirmMessageEventArgs {
    private String formId;
    private String message;

    public BeforeShowConfirmMessageEventArgs(String formId, String message) {
        this.formId = formId;
        this.message = message;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
