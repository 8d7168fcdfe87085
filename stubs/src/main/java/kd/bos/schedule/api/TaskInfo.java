/* Stand-in for the platform: the state of a background task (its progress in percent). */
package kd.bos.schedule.api;

public class TaskInfo {
    private final int progress;

    public TaskInfo(int progress) {
        this.progress = progress;
    }

    public int getProgress() {
        return progress;
    }
}
