/*
 * Progress dialog for a background task that adds people to an adjustment bill. Progress data
 * arrives as an AdjBillProgressBean, taken first from the show parameter "ADD_ADJ_PERSON_DATA" and
 * otherwise from the custom data of the task result looked up by the "taskId" parameter.
 * setFormInfo writes counts, elapsed time and percentage to the labels and the bar, and keeps the
 * last non-null bean in the page cache so that a later poll with no data can still finish the
 * display. If "isTaskEnd" is "true" the form opens already finished; otherwise the bar is started
 * and each onProgress tick polls the task again until 100%. On close, the bean's error list and
 * the task progress are returned to the parent.
 */
package kd.swc.hcdm.formplugin.applybill;

import com.google.common.collect.ImmutableMap;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.TaskInfo;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.business.bgtask.TaskResult;
import kd.swc.hcdm.common.entity.adjapprbill.AdjBillProgressBean;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ObjectUtils;

public final class ApplyBillAddPersonProgressPlugin extends AbstractFormPlugin implements ProgresssListener {
    private static final Log log = LogFactory.getLog(ApplyBillAddPersonProgressPlugin.class);
    private static final String KEY_PROGRESSBARAP = "saveprogressbarap";
    private static final String KEY_LABEL_PROGRESS = "saveprocess";
    private static final String KEY_TOTAL_LABEL = "personcount";
    private static final String KEY_DATA_LABEL = "datacount";
    private static final String WAIT = "wait";
    private static final String SUCCESS = "success";
    private static final String FAIL = "fail";
    private static final String MINIMIZE = "minimize";
    private static final String BTN_OK = "btn_ok";
    private static final String KEY_ADDING = "oncalap";
    private static final String KEY_FINISHED = "aftercalap";
    private static final String KEY_TIME_LABEL = "consumetimelabe";

    public void initialize() {
        super.initialize();
        // The listener is attached in initialize so that onProgress receives ticks once startTask
        // starts the bar.
        ProgressBar progress = (ProgressBar)this.getControl("saveprogressbarap");
        progress.addProgressListener(this);
    }

    public void afterCreateNewData(EventObject e) {
        // The OK button and finished panel stay hidden until stopProgress shows them.
        this.getView().setVisible(Boolean.FALSE, new String[]{"btn_ok", "aftercalap"});
    }

    public void onProgress(ProgressEvent evt) {
        Control control = (Control)evt.getSource();
        String progressKey = control.getKey();
        if (StringUtils.equals(progressKey, "saveprogressbarap")) {
            // Each tick reads the task result again; a null bean here drives the page-cache
            // fallback in setFormInfo.
            this.setFormInfo(this.readBgTaskBean(), evt);
        }

    }

    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // A bean passed by the caller takes precedence; the task result is read only when the
        // parameter is empty or deserializes to null.
        String beanStr = (String)this.getView().getFormShowParameter().getCustomParam("ADD_ADJ_PERSON_DATA");
        AdjBillProgressBean bean = null;
        if (StringUtils.isNotEmpty(beanStr)) {
            bean = (AdjBillProgressBean) SerializationUtils.fromJsonString(beanStr, AdjBillProgressBean.class);
        }

        if (bean == null) {
            bean = this.readBgTaskBean();
        }

        this.setFormInfo(bean, null);
    }

    public void afterBindData(EventObject e) {
        // Only the exact string "true" counts. In that case the bar is never started, so
        // stopProgress is called with null and only toggles visibility.
        if ("true".equals(this.getView().getFormShowParameter().getCustomParam("isTaskEnd"))) {
            ProgressBar progressBar = (ProgressBar)this.getControl("saveprogressbarap");
            progressBar.setPercent(100);
            Label labelPercentage = (Label)this.getView().getControl("saveprocess");
            labelPercentage.setText("100%");
            this.stopProgress((ProgressEvent)null);
        } else {
            this.startTask();
        }

    }

    private void setFormInfo(AdjBillProgressBean bean, ProgressEvent progressEvent) {
        int total = 0;
        int success = 0;
        int fail = 0;
        int wait = 0;
        int otherTotal = 0;
        // Start and end both default to now, so missing times show an elapsed time of about zero.
        Date startTime = new Date();
        Date endTime = new Date();
        int percentage = 0;
        if (bean != null) {
            total = bean.getTotal();
            fail = bean.getFail();
            success = bean.getSuccess();
            wait = bean.getWait();
            startTime = bean.getStartTime();
            endTime = bean.getEndTime();
            percentage = bean.getProgress();
            otherTotal = bean.getOtherTotal();
            // Any end time forces 100%, whatever progress the bean reports.
            if (ObjectUtils.isNotEmpty(endTime)) {
                percentage = 100;
            }

            // Cached so that a later tick that finds no task data can reuse the last known counts.
            this.getView().getPageCache().put("swc_hcdm_biz_bean", SerializationUtils.toJsonString(bean));
        } else {
            String beanStr = this.getView().getPageCache().get("swc_hcdm_biz_bean");
            if (StringUtils.isNotEmpty(beanStr)) {
                AdjBillProgressBean curBean = (AdjBillProgressBean)SerializationUtils.fromJsonString(beanStr, AdjBillProgressBean.class);
                // total is still 0 here, so any cached bean with a positive total is used. Its
                // unfinished rows are counted as failures. For example, total 10, success 6, fail
                // 1, wait 3 shows fail 4, wait 0 and 100%.
                if (total < curBean.getTotal()) {
                    total = curBean.getTotal();
                    fail = curBean.getFail() + curBean.getWait();
                    success = curBean.getSuccess();
                    wait = 0;
                    startTime = curBean.getStartTime();
                    endTime = new Date();
                    otherTotal = curBean.getOtherTotal();
                    percentage = 100;
                }
            }
        }

        log.info("total is{},fail is{},wait is{}", total, fail, wait);
        fail = this.setFailNum(percentage, success, fail, total);
        // The person label shows otherTotal, while the data label below shows total.
        String msg1 = ResManager.loadKDString("本次添加总人数：{0}人", "DecAdjAddPersonProgressPlugin_1", "swc-hcdm-formplugin", new Object[]{otherTotal});
        Label labelWelfarePayer = (Label)this.getControl("personcount");
        labelWelfarePayer.setText(msg1);
        String msg2 = ResManager.loadKDString("数据总数：{0}条", "DecAdjAddPersonProgressPlugin_2", "swc-hcdm-formplugin", new Object[]{total});
        Label labelItem = (Label)this.getView().getControl("datacount");
        labelItem.setText(msg2);
        Label labelWait = (Label)this.getView().getControl("wait");
        labelWait.setText(String.valueOf(wait));
        Label labelSuccess = (Label)this.getView().getControl("success");
        labelSuccess.setText(String.valueOf(success));
        Label labelFail = (Label)this.getView().getControl("fail");
        labelFail.setText(String.valueOf(fail));
        Label labelTime = (Label)this.getView().getControl("consumetimelabe");
        startTime = startTime == null ? new Date() : startTime;
        endTime = endTime == null ? new Date() : endTime;
        String consumeTime = SWCDateTimeUtils.getConsumeTime(startTime, endTime);
        String msg = MessageFormat.format(ResManager.loadKDString("（耗时：{0}）", "DecAdjAddPersonProgressPlugin_0", "swc-hcdm-formplugin", new Object[0]), consumeTime);
        labelTime.setText(msg);
        Label labelPercentage = (Label)this.getView().getControl("saveprocess");
        // When the task already ended, only the label is set. Bar updates, stopping and the error
        // message are left to afterBindData.
        if ("true".equals(this.getView().getFormShowParameter().getCustomParam("isTaskEnd"))) {
            labelPercentage.setText("100%");
        } else {
            labelPercentage.setText(percentage + "%");
            // During a tick the percentage goes through the event; from beforeBindData there is no
            // event, so the bar is set directly.
            if (progressEvent != null) {
                progressEvent.setProgress(percentage);
            } else {
                ProgressBar progressBar = (ProgressBar)this.getControl("saveprogressbarap");
                progressBar.setPercent(percentage);
            }

            // Stopping happens only inside a tick. A bean that is already complete at bind time is
            // stopped on the first tick after startTask.
            if (percentage >= 100 && progressEvent != null) {
                this.stopProgress(progressEvent);
            }

            this.setErrorMsg(bean);
        }

    }

    private void setErrorMsg(AdjBillProgressBean bean) {
    }

    private int setFailNum(int percentage, int success, int fail, int total) {
        // A finished run with no success and no failure is shown as all failed. For example, 100%,
        // success 0, fail 0, total 8 returns 8. Below 100%, or with any success or failure, fail
        // is returned unchanged.
        return percentage < 100 || success > 0 || fail > 0 ? fail : total;
    }

    private void startTask() {
        ProgressBar progressBar = (ProgressBar)this.getControl("saveprogressbarap");
        // Starting the bar is what begins the periodic onProgress calls.
        progressBar.start();
    }

    private void stopProgress(ProgressEvent progressEvent) {
        // Swaps the running controls for the finished ones. The bar is stopped only when an event
        // supplies it.
        this.getView().setVisible(Boolean.FALSE, new String[]{"minimize", "oncalap"});
        this.getView().setVisible(Boolean.TRUE, new String[]{"btn_ok", "aftercalap"});
        if (progressEvent != null) {
            ProgressBar bar = (ProgressBar)progressEvent.getSource();
            bar.stop();
        }

    }

    private AdjBillProgressBean readBgTaskBean() {
        TaskResult taskResult = HRBackgroundTaskHelper.getInstance().getTaskResult(this.getTaskId());
        // The empty default map lets the lookup below return null instead of throwing when the
        // task or its custom data is missing.
        Map<String, Object> customData = new HashMap<>(16);
        if (taskResult != null && taskResult.getCustomData() != null) {
            customData = taskResult.getCustomData();
        }

        Object beanObj = customData.get("ADD_ADJ_PERSON_DATA");
        // The task may store the bean either as JSON text or as the object itself. A missing key
        // yields null.
        return beanObj instanceof String ? (AdjBillProgressBean) SerializationUtils.fromJsonString((String)beanObj, AdjBillProgressBean.class) : (AdjBillProgressBean)beanObj;
    }

    private String getTaskId() {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        return (String)fsp.getCustomParam("taskId");
    }

    /**
     * Data is returned to the parent only when the task result holds non-empty JSON that
     * deserializes to a bean; otherwise the dialog closes without returning anything.
     */
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        TaskResult taskResult = HRBackgroundTaskHelper.getInstance().getTaskResult(this.getTaskId());
        if (taskResult != null) {
            Map<String, Object> customData = taskResult.getCustomData();
            String jsonResult = MapUtils.getString(customData, "ADD_ADJ_PERSON_DATA");
            if (!SWCStringUtils.isEmpty(jsonResult)) {
                AdjBillProgressBean bean = (AdjBillProgressBean)SerializationUtils.fromJsonString(jsonResult, AdjBillProgressBean.class);
                if (bean != null) {
                    List<String> errorMsgList = bean.getErrorMsgList();
                    if (errorMsgList == null) {
                        // ImmutableMap.of rejects null values, so a missing error list is replaced
                        // by an empty one before building the return map.
                        errorMsgList = new ArrayList<>(10);
                    }

                    TaskInfo taskInfo = taskResult.getTaskInfo();
                    // The returned progress comes from the task info, not from the bean's own
                    // progress field.
                    int progress = taskInfo.getProgress();
                    this.getView().returnDataToParent(ImmutableMap.of("isFromProgressPage", "true", "errorMsg", errorMsgList, "progress", progress));
                }
            }
        }
    }
}
