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
        return result;
    }
}
