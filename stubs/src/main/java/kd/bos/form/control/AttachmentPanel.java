/* Stand-in for the platform: the attachment panel of a form; what it is bound to is recorded. */
package kd.bos.form.control;

import java.util.List;

public class AttachmentPanel extends Control {
    public void bindData(List<?> attachments) {
        state("data", attachments);
    }
}
