/* Stand-in for the platform: sets the scale a decimal field shows. */
package kd.swc.hsbp.common.dynamic.control;

import kd.bos.form.IFormView;
import kd.bos.mvc.base.BaseView;

public class SWCDecimalEdit {
    public static void updateScale(String entryKey, String fieldKey, int scale, IFormView view) {
        ((BaseView) view).state(fieldKey).put("scale", scale);
    }
}
