/* Stand-in for the platform: background tasks, kept in memory with their progress and custom data. */
package kd.hr.hbp.business.bgtask;


import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class HRBackgroundTaskHelper {
    private static final HRBackgroundTaskHelper INSTANCE = new HRBackgroundTaskHelper();
    private final Map<String, TaskResult> tasks = new ConcurrentHashMap<>();

    public static HRBackgroundTaskHelper getInstance() {
        return INSTANCE;
    }

    public String createBaskgroundTask(String taskType, String name, boolean showProgress, String rootPageId,
        String pageId, Map<String, Object> params) {
        String id = UUID.randomUUID().toString();
        tasks.put(id, new TaskResult());
        return id;
    }

    public void showBaskgroundTask(String taskId) {
    }

    public void feedbackProgress(String taskId, int progress, String desc, Map<String, Object> customData) {
        TaskResult r = tasks.computeIfAbsent(taskId, k -> new TaskResult());
        r.setProgress(progress);
        r.setCustomData(customData);
    }

    public void feedbackStatus(String taskId, String status, String desc, Map<String, Object> customData) {
        TaskResult r = tasks.computeIfAbsent(taskId, k -> new TaskResult());
        r.setStatus(status);
        r.setCustomData(customData);
    }

    public TaskResult getTaskResult(String taskId) {
        return tasks.get(taskId);
    }
}
