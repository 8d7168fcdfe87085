/* Stand-in for the platform: an event of the import of a form's data. */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class InitImportDataEventArgs extends EventObject {
    public InitImportDataEventArgs(Object source) {
        super(source);
    }
}
