/* 线下确认/上传附件后台任务的进度，存放在应用缓存 hcdm 的 <taskUuId>_progress 下 */
package kd.swc.hcdm.business.domain.adjapplication.domain.adjapproval.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;


/**
 * A mutable bean with no validation, so nothing keeps finish at or below total. Because it is
 * Serializable, every value it holds must also be serializable, including the values inside the
 * attachment maps.
 */
public class AdjConfirmProgressInfo implements Serializable {
    /**
     * The item count the task reports against; it is only stored here, never derived.
     */
    private int total;
    /**
     * Set by the task as it advances; the bean does not compare it with total.
     */
    private int finish;
    /** 0 进行中，1 已结束 */
    private int status;
    /**
     * The getter returns the stored Date object itself, so changing it changes this bean.
     */
    private Date startDate;
    /**
     * Holds the result flag once the task ends; it defaults to false before that.
     */
    private boolean issuccess;
    private String message;
    /**
     * Starts as an empty list, so the getter returns null only after a null is set; the setter
     * keeps the caller's list as given.
     */
    private List<Map<String, Object>> attachmentSuccessList = new ArrayList<>();

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getFinish() {
        return finish;
    }

    public void setFinish(int finish) {
        this.finish = finish;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public boolean isIssuccess() {
        return issuccess;
    }

    public void setIssuccess(boolean issuccess) {
        this.issuccess = issuccess;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Map<String, Object>> getAttachmentSuccessList() {
        return attachmentSuccessList;
    }

    public void setAttachmentSuccessList(List<Map<String, Object>> attachmentSuccessList) {
        this.attachmentSuccessList = attachmentSuccessList;
    }
}
