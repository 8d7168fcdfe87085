/*
 * Drives a progress bar from a progress record kept in the "hcdm" app cache under
 * "<taskUuId>_progress", where taskUuId is a custom parameter of the form. The bar starts after
 * data binding. On each tick, onProgress shows the percentage and the total and finished counts.
 * Once the record's status is 1, it marks the page cache so that the next tick stops the bar and
 * closes the view.
 */
package kd.swc.hcdm.formplugin.adjapprbill.adjconfirm;

import java.util.EventObject;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hcdm.business.domain.adjapplication.domain.adjapproval.entity.AdjConfirmProgressInfo;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * @Description 调整确认进度窗口插件
 */
public class AdjConfirmProgressPlugin extends AbstractFormPlugin implements ProgresssListener {

    private static final String KEY_PROGRESSBAR = "progressbar";

    private static final String KEY_BTN_OK = "btn_ok";

    @Override
    public void initialize() {
        ProgressBar progressBar = this.getControl(KEY_PROGRESSBAR);
        progressBar.addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject evt) {
        // The OK button is hidden while progress runs; nothing in this plugin shows it again.
        this.getView().setVisible(false, KEY_BTN_OK);
        ProgressBar progressBar = this.getControl(KEY_PROGRESSBAR);
        progressBar.start();
    }

    /*
     * 进度条以固定频率触发本方法，每次传入一个ProgressEvent实例
     */
    @Override
    public void onProgress(ProgressEvent event) {

        String taskUuId = (String)this.getView().getFormShowParameter().getCustomParam("taskUuId");
        AdjConfirmProgressInfo progress = (AdjConfirmProgressInfo)SWCAppCache.get("hcdm").get(taskUuId + "_progress",
            AdjConfirmProgressInfo.class);
        // When no record is cached yet, the tick is skipped and the bar keeps its last value.
        if (progress == null) {
            return;
        }

        // Closing happens one tick after status 1 is seen, so the final counts are shown once
        // before the view closes.
        if ("1".equals(this.getView().getPageCache().get("close"))) {
            ProgressBar progressBar = this.getControl(KEY_PROGRESSBAR);
            progressBar.stop();
            getView().close();
        } else {
            // 计算进度值，并传递给事件实例，当前控件会自动读取并更新进度条的线条位置
            int percentage = progress.getTotal() > 0 ? (progress.getFinish()) * 100 / progress.getTotal() : 0;
            // Integer division truncates and the result is capped at 99, so the bar never shows
            // completion: finish 45 of total 60 gives 75, 60 of 60 gives 100 shown as 99, and
            // total 0 gives 0.
            event.setProgress(percentage < 100 ? percentage : 99);
            // 更新总数与完成数
            IClientViewProxy proxy = (IClientViewProxy)getView().getService(IClientViewProxy.class);
            proxy.setFieldProperty("total", "text", String.valueOf(progress.getTotal()));
            proxy.setFieldProperty("complete", "text", String.valueOf(progress.getFinish()));

            // Status 1 marks the task finished; the close itself waits for the next tick.
            if (progress.getStatus() == 1) {
                getView().getPageCache().put("close", "1");
            }
        }
    }
}
