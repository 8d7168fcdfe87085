/*
 * Holds the outcome of refreshing an application bill from onboarding data: a success flag, a
 * change flag, text naming the changed fields and an error text. It is a plain mutable bean whose
 * flags start false and whose texts start null until a caller sets them.
 */
package kd.swc.hcdm.business.domain.canddecapprbill.refresh.entity;

/**
 * 按入职信息刷新申请单的结果：是否成功、是否有变化、变化的字段和错误信息
 */
public class RefreshResult {

    private boolean success;
    private boolean change;
    private String changedMsg;
    private String errorMsg;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isChange() {
        return change;
    }

    public void setChange(boolean change) {
        this.change = change;
    }

    public String getChangedMsg() {
        return changedMsg;
    }

    public void setChangedMsg(String changedMsg) {
        this.changedMsg = changedMsg;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
