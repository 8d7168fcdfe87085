/* Stand-in for the platform: an event of the import of a bill's entry rows (the multi-entry import), with its import dialog. */
package kd.hrmp.hies.multientry.common.plugin.impt;

import kd.bos.form.IFormView;

public class AfterUploadFileEventArgs {
    private final IFormView formView;

    public AfterUploadFileEventArgs(IFormView formView) {
        this.formView = formView;
    }

    public IFormView getFormView() {
        return formView;
    }
}
