/* Stand-in for the platform: the result of a background task: its custom data. */
package kd.hr.hbp.business.bgtask;

import java.util.Map;


public class TaskResult {
    private Map<String, Object> customData;

    public Map<String, Object> getCustomData() {
        return customData;
    }

    public void setCustomData(Map<String, Object> customData) {
        this.customData = customData;
    }

    private kd.bos.schedule.api.TaskInfo taskInfo;

    public kd.bos.schedule.api.TaskInfo getTaskInfo() {
        return taskInfo;
    }

    public void setTaskInfo(kd.bos.schedule.api.TaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }
}
