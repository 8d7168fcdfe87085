/* Stand-in for the platform: titles a bill's tab with a field's value; recorded in the state of "tab". */
package kd.swc.hsbp.business.tab;

import kd.bos.form.IFormView;

public class UpdateTabNameHelper {
    public static void updateTabName(IFormView view, String field) {
        Object v = view.getModel().getValue(field);
        if (v != null && !v.toString().isEmpty()) {
            ((kd.bos.mvc.base.BaseView) view).state("tab").put("text", v.toString());
        }
    }
}
