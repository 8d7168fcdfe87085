/* Stand-in for the platform: handles a click on a task in the background-task list, by the task's status (running, end, overtime). */
package kd.hr.hbp.formplugin.web.bgtask;

import kd.bos.form.IFormView;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;


public abstract class AbstractBizTaskClick {
    private String taskId;
    private IFormView mainView;
    private String progressPageId;

    /** The user clicks the task in the list shown by mainView. */
    public void click(IFormView mainView, String taskId) {
        this.mainView = mainView;
        this.taskId = taskId;
        String status = HRBackgroundTaskHelper.getInstance().getTask(taskId).getString("status");
        if ("running".equals(status)) {
            excuteOnRunningTask(mainView);
        } else if ("overtime".equals(status)) {
            excuteOnOvertimeTask(mainView);
        } else {
            excuteOnEndTask(mainView);
        }
    }

    protected void excuteOnRunningTask(IFormView parentView) {
    }

    protected void excuteOnEndTask(IFormView parentView) {
    }

    protected void excuteOnOvertimeTask(IFormView parentView) {
    }

    public String getTaskId() {
        return taskId;
    }

    public IFormView getMainView() {
        return mainView;
    }

    public void setProgressPageId(String progressPageId) {
        this.progressPageId = progressPageId;
    }

    /** A progress form opened before is still open. */
    protected boolean isExistProgressForm() {
        return progressPageId != null && mainView.getView(progressPageId) != null;
    }
}
