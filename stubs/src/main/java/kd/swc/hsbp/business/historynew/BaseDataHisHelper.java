/* Stand-in for the platform: the history-version service of base data. A list shows history versions when it is
 * opened with the custom parameter "ishislist" set to true. */
package kd.swc.hsbp.business.historynew;

import kd.bos.form.IFormView;

public class BaseDataHisHelper {
    public static boolean isHisList(IFormView view) {
        return Boolean.TRUE.equals(view.getFormShowParameter().getCustomParam("ishislist"));
    }

    /** A page showing a history version: opened with the custom parameter "ishispage" set to true. */
    public static boolean isHisPage(IFormView view) {
        return Boolean.TRUE.equals(view.getFormShowParameter().getCustomParam("ishispage"));
    }
}
