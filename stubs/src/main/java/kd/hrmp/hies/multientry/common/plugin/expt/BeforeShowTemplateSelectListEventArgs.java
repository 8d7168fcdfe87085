/* Stand-in for the platform: the templates about to be offered (filters on the template list) in the entry export or import dialog. */
package kd.hrmp.hies.multientry.common.plugin.expt;

import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

public class BeforeShowTemplateSelectListEventArgs {
    private final IFormView formView;
    private List<QFilter> qFilterList;

    public BeforeShowTemplateSelectListEventArgs(IFormView formView, List<QFilter> qFilterList) {
        this.formView = formView;
        this.qFilterList = qFilterList;
    }

    public IFormView getFormView() {
        return formView;
    }

    public List<QFilter> getqFilterList() {
        return qFilterList;
    }

    public void setqFilterList(List<QFilter> qFilterList) {
        this.qFilterList = qFilterList;
    }
}
