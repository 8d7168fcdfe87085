/* Stand-in for the platform: listens to a progress bar. */
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent event);
}
