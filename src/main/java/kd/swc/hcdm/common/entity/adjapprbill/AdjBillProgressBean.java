/*
 * Mutable progress snapshot: start and end time, counts, progress, and collected error texts. The
 * setters store values as given and nothing ties total, success, fail and wait together, so
 * callers must keep them consistent. Counts start at 0 and times at null.
 */
package kd.swc.hcdm.common.entity.adjapprbill;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 申请单后台添加人员的进度
 */
public class AdjBillProgressBean {
    /**
     * Date is mutable and is stored by reference.
     */
    private Date startTime;
    private int total;
    private int success;
    private int fail;
    private int wait;
    private int progress;
    private int otherTotal;
    private Date endTime;
    /**
     * Starts as an empty list. The getter returns it live, and setErrorMsgList can replace it,
     * null included.
     */
    private List<String> errorMsgList = new ArrayList<>();

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public int getFail() {
        return fail;
    }

    public void setFail(int fail) {
        this.fail = fail;
    }

    public int getWait() {
        return wait;
    }

    public void setWait(int wait) {
        this.wait = wait;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getOtherTotal() {
        return otherTotal;
    }

    public void setOtherTotal(int otherTotal) {
        this.otherTotal = otherTotal;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public List<String> getErrorMsgList() {
        return errorMsgList;
    }

    public void setErrorMsgList(List<String> errorMsgList) {
        this.errorMsgList = errorMsgList;
    }
}
