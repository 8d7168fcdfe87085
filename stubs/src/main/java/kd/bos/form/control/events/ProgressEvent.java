/* Stand-in for the platform: a progress bar tick. */
package kd.bos.form.control.events;

import java.util.EventObject;


public class ProgressEvent extends EventObject {
    private int progress;

    public ProgressEvent(Object source) {
        super(source);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
