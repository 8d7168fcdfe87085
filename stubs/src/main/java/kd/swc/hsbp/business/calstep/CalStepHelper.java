/* Stand-in for the platform: opens a page as a drawer of the calling page; the stand-in records it on the parameter. */
package kd.swc.hsbp.business.calstep;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class CalStepHelper {
    public static void setPageDrawer(IFormView view, FormShowParameter param) {
        param.setCustomParam("drawerParentPageId", view.getPageId());
    }
}
