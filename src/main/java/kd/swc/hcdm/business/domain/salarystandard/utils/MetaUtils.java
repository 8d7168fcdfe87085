/*
 * Searches runtime form controls. It can pick out field editors, find a control by key through
 * nested containers, and attach a form view to a list of controls.
 */
package kd.swc.hcdm.business.domain.salarystandard.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;

/**
 * 运行时控件的查找
 */
public final class MetaUtils {

    private MetaUtils() {
    }

    /** The field editors among the controls. */
    public static List<Control> fetchFieldEdit(List<Control> controls) {
        // Keeps the input order; controls nested in containers are not searched.
        List<Control> edits = new ArrayList<>(controls.size());
        for (Control c : controls) {
            if (c instanceof FieldEdit) {
                edits.add(c);
            }
        }
        return edits;
    }

    /** The control of the key among the controls and, depth first, inside their containers; null when none. */
    public static Control findControl(List<Control> controls, String key) {
        // The search is depth first. A control is matched before its children, and the first hit
        // in that order is returned.
        for (Control c : controls) {
            if (key.equals(c.getKey())) {
                return c;
            }
            if (c instanceof kd.bos.form.container.Container) {
                Control found = findControl(((kd.bos.form.container.Container) c).getItems(), key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static void setControlView(List<Control> controls, kd.bos.form.IFormView view) {
        // Only the listed controls get the view; their children are not walked.
        controls.forEach(c -> c.setView(view));
    }
}
