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
        List<Control> edits = new ArrayList<>(controls.size());
        for (Control c : controls) {
            if (c instanceof FieldEdit) {
                edits.add(c);
            }
        }
        return edits;
    }
}
