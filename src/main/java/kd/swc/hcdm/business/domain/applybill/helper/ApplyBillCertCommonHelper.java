/*
 * Checks the application licence for the apply bill form; when the check reports failures or a
 * message, it shows the licence tip on the given view and returns false.
 */
package kd.swc.hcdm.business.domain.applybill.helper;

import java.util.Collections;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.swc.hsbp.business.servicehelper.SWCCertCommonHelper;

/**
 * 定调薪申请单许可校验：向许可服务校验，未通过时提示并拦截
 */
public final class ApplyBillCertCommonHelper {

    private static final String APP_ID = "0VO5EV13=I9W";
    private static final String APPLY_BILL = "hcdm_applybill";

    private ApplyBillCertCommonHelper() {
    }

    /**
     * 校验许可数量，未通过时提示并返回 false
     */
    public static boolean verifyCertCount(IFormView view) {
        Map<String, Object> result = SWCCertCommonHelper.verifyCert(APP_ID, APPLY_BILL, Collections.emptyList());
        String message = (String) result.get("message");
        // A non-empty failList or any non-empty message counts as failure; only an empty failList
        // with no message passes.
        if (!((java.util.Collection<?>) result.get("failList")).isEmpty() || message != null && !message.isEmpty()) {
            SWCCertCommonHelper.showWarningOrErrorTip(APP_ID, APPLY_BILL, view);
            return false;
        }
        return true;
    }
}
