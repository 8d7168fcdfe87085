/* Stand-in for the platform: the templates about to be offered in the entry import dialog. */
package kd.hrmp.hies.multientry.common.plugin.impt;

import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

public class BeforeShowTemplateSelectListEventArgs extends kd.hrmp.hies.multientry.common.plugin.expt.BeforeShowTemplateSelectListEventArgs {
    public BeforeShowTemplateSelectListEventArgs(IFormView formView, List<QFilter> qFilterList) {
        super(formView, qFilterList);
    }
}
