/*
 * Handles clicks on a background task notification for adding people. When the task is running or
 * finished, it opens the modal "hcdm_addadjprogress" form unless a progress form already exists.
 * That form receives the task's custom data plus "taskId" and "isFromBgTask", and "isTaskEnd" once
 * the task has ended. Its close routes a callback to the ApplyBillEdit plugin, and the new page id
 * is recorded as the current progress page. An overtime task only runs the base handling.
 */
package kd.swc.hcdm.formplugin.adjapprbill;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.business.bgtask.TaskResult;
import kd.hr.hbp.formplugin.web.bgtask.AbstractBizTaskClick;

public class DecAdjAddPersonTaskClick extends AbstractBizTaskClick{
    @Override
    protected void excuteOnRunningTask(IFormView parentView) {
        super.excuteOnRunningTask(parentView);
        showProgressForm(parentView, false);
    }

    @Override
    protected void excuteOnEndTask(IFormView parentView) {
        super.excuteOnEndTask(parentView);
        showProgressForm(parentView, true);
    }

    @Override
    protected void excuteOnOvertimeTask(IFormView parentView) {
        super.excuteOnOvertimeTask(parentView);
    }

    private void showProgressForm(IFormView view, boolean isTaskEnd) {
        // Returns early so a second progress form is not stacked on one already shown.
        if (isExistProgressForm()) {
            return;
        }

        String taskId = this.getTaskId();

        TaskResult taskResult = HRBackgroundTaskHelper.getInstance().getTaskResult(taskId);

        // Empty map used when the task has no result or no custom data.
        Map<String, Object> customData = new HashMap<>(1 << 4);

        if (Objects.nonNull(taskResult) && Objects.nonNull(taskResult.getCustomData())) {
            customData = taskResult.getCustomData();
        }

        // 是否结束
        if (isTaskEnd) {
            // Set only when the task has finished; a running task leaves the key absent.
            customData.put("isTaskEnd", "true");
        }
        customData.put("taskId", taskId);
        customData.put("isFromBgTask", "true");
        // 打开进度条
        FormShowParameter showParameter = showProgressForm(view ,customData);
        // 通知页面更新操作状态
        this.getMainView().sendFormAction(view);
        // 记录当前进度条标识
        this.setProgressPageId(showParameter.getPageId());
    }

    public FormShowParameter showProgressForm(IFormView view, Map<String, Object> customParams) {
        FormShowParameter fsp = new FormShowParameter();
        // 指定弹出窗口展示形态, 支持模态窗口, 非模态窗口, 弹出列表等
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // 设置打开的界面标识
        fsp.setFormId("hcdm_addadjprogress");
        fsp.setCustomParams(customParams);
        fsp.setCustomParam("ADD_ADJ_PERSON_DATA", customParams.get("ADD_ADJ_PERSON_DATA"));
        // 字符串参数为弹出页面自定义事件（弹出页面执行关闭操作时触发回调事件）
        fsp.setCloseCallBack(new CloseCallBack("kd.swc.hcdm.formplugin.applybill.ApplyBillEdit", "CALLBACK_CLOSE_ASYNC_ADD_PERSON"));
        // 调用弹出界面
        view.showForm(fsp);

        return fsp;
    }
}
