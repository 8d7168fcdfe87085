/* Stand-in for the platform: a stored record is about to be loaded into a form's model. */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class LoadDataEventArgs extends EventObject {
    private final Object pk;

    public LoadDataEventArgs(Object source, Object pk) {
        super(source);
        this.pk = pk;
    }

    public Object getPk() {
        return pk;
    }
}
