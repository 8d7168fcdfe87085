/* Stand-in for the platform: the event before a lookup of the list's filter panel opens. */
package kd.bos.form.field.events;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent {
    private final String fieldName;
    private final List<QFilter> qfilters;

    public BeforeFilterF7SelectEvent(String fieldName, List<QFilter> qfilters) {
        this.fieldName = fieldName;
        this.qfilters = qfilters;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }
}
