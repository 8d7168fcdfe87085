/* Stand-in for the platform: names the page's tab after a field of its data (state "tab", "text"). */
package kd.swc.hsbp.business.tab;

import kd.bos.form.IFormView;
import kd.bos.mvc.base.BaseView;

public class UpdateTabNameHelper {
    public static void updateTabName(IFormView view, String key) {
        String name = view.getModel().getDataEntity().getString(key);
        if (name != null && !name.isEmpty()) {
            ((BaseView) view).state("tab").put("text", name);
        }
    }
}
