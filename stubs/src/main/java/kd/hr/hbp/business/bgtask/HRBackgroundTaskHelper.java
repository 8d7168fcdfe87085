/* Stand-in for the platform: background tasks, kept in the store as hbp_bgtask records (taskid, status, customdata as JSON). */
package kd.hr.hbp.business.bgtask;

import com.alibaba.fastjson.JSON;


import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class HRBackgroundTaskHelper {
    private static final HRBackgroundTaskHelper INSTANCE = new HRBackgroundTaskHelper();

    public static HRBackgroundTaskHelper getInstance() {
        return INSTANCE;
    }

    public DynamicObject getTask(String taskId) {
        return Store.load("hbp_bgtask", new QFilter("taskid", "=", taskId)).stream().findFirst().orElse(null);
    }

    @SuppressWarnings("unchecked")
    public TaskResult getTaskResult(String taskId) {
        DynamicObject task = getTask(taskId);
        if (task == null) {
            return null;
        }
        TaskResult result = new TaskResult();
        String data = task.getString("customdata");
        result.setCustomData(data == null ? null : JSON.parseObject(data, java.util.Map.class));
        result.setTaskInfo(new kd.bos.schedule.api.TaskInfo(task.getInt("progress")));
        return result;
    }

    /** Creates a task record; its id is returned. */
    public String createBaskgroundTask(String taskType, String name, boolean showProgress, String rootPageId, String pageId,
        java.util.Map<String, Object> params) {
        DynamicObject task = new DynamicObject(kd.bos.standin.Meta.type("hbp_bgtask"));
        String taskId = java.util.UUID.randomUUID().toString();
        task.set("taskid", taskId);
        task.set("name", name);
        task.set("status", "");
        Store.save(task);
        return taskId;
    }

    public void showBaskgroundTask(String taskId) {
    }

    public void feedbackProgress(String taskId, int progress, String desc, java.util.Map<String, Object> customData) {
        update(taskId, "progress", progress, customData);
    }

    public void feedbackStatus(String taskId, String status, String desc, java.util.Map<String, Object> customData) {
        update(taskId, "status", status, customData);
    }

    private void update(String taskId, String key, Object value, java.util.Map<String, Object> customData) {
        DynamicObject task = getTask(taskId);
        if (task != null) {
            task.set(key, value);
            task.set("customdata", JSON.toJSONString(customData));
            Store.save(task);
        }
    }
}
