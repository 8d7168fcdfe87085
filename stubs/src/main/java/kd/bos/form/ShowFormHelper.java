/* Stand-in for the platform: builds the parameters of forms to open. */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(formId);
        p.setLookUp(true);
        p.setMultiSelect(isMultiSelect);
        return p;
    }

    /**
     * This stub ignores f7Style and isShowApproved and builds the same list form as the
     * two-argument overload, whereas the platform applies them.
     */
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7Style, boolean isShowApproved) {
        return createShowListForm(formId, isMultiSelect);
    }
}
