/* Stand-in for the platform: a progress bar; while started, each tick() (the browser's timer) calls its listeners and records the progress. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;


import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        state("started", true);
    }

    public void stop() {
        state("started", false);
    }

    /** One tick of the browser's timer. */
    public void tick() {
        if (!Boolean.TRUE.equals(((kd.bos.mvc.base.BaseView) getView()).state(getKey()).get("started"))) {
            return;
        }
        ProgressEvent e = new ProgressEvent(this);
        for (ProgresssListener l : new ArrayList<>(listeners)) {
            l.onProgress(e);
        }
        state("progress", e.getProgress());
    }

    public void setPercent(int percent) {
        state("progress", percent);
    }
}
