/* Stand-in for the platform: before the record a basedata field holds is shown (the field's "view detail"). */
package kd.bos.form.field.events;

import java.util.EventObject;

public class BeforeF7ViewDetailEvent extends EventObject {
    private boolean cancel;

    public BeforeF7ViewDetailEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
