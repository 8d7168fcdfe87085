/* Stand-in for the platform: the state of a background task. */
package kd.hr.hbp.business.bgtask;


import java.util.HashMap;
import java.util.Map;

public class TaskResult {
    private int progress;
    private String status;
    private Map<String, Object> customData = new HashMap<>();

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }

    public void setCustomData(Map<String, Object> customData) {
        this.customData = customData;
    }
}
