/* Stand-in for the platform: values the user writes into grid rows, by field: (row, value) pairs. */
package kd.bos.form.control.events;


import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;

public class EntryGridSetRowDataEvent extends EventObject {
    private final Map<String, List<Tuple<Integer, Object>>> values;

    public EntryGridSetRowDataEvent(Object source, Map<String, List<Tuple<Integer, Object>>> values) {
        super(source);
        this.values = values;
    }

    public Map<String, List<Tuple<Integer, Object>>> getValues() {
        return values;
    }
}
