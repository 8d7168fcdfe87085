/*
 * Turns a refresh result into the message shown to the user. A null result gives a failure text,
 * an unsuccessful result gives its own error message, and a successful one lists the changed
 * fields or says nothing changed.
 */
package kd.swc.hcdm.business.domain.canddecapprbill.refresh;

import kd.swc.hcdm.business.domain.canddecapprbill.refresh.entity.RefreshResult;

/**
 * 刷新结果的提示信息
 */
public final class CandSetSalApplyRefreshHelper {

    private CandSetSalApplyRefreshHelper() {
    }

    public static String getMsgFromRefreshResult(RefreshResult result) {
        if (result == null) {
            return "刷新入职信息失败。";
        }
        if (!result.isSuccess()) {
            return result.getErrorMsg();
        }
        return result.isChange() ? String.format("更新字段为：%s。", result.getChangedMsg()) : "入职信息没有变化，无需更新。";
    }
}
