/* Stand-in for the platform: the parameters of the platform's operation-result and confirm forms. */
package kd.swc.hsbp.business.servicehelper;

import java.util.List;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public class SWCShowFormServiceHelper {
    /** A modal result form listing the messages. */
    public static FormShowParameter getOperationResultParameter(String title, String message, List<String> messages) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("swc_operationresult");
        p.setCaption(title);
        p.setCustomParam("message", message);
        p.setCustomParam("messages", messages);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }

    /** A modal confirm form listing the messages; it closes returning true (continue) or false. */
    public static FormShowParameter getOperationConfirmParameter(CloseCallBack callBack, String title, String message,
        List<String> messages) {
        FormShowParameter p = getOperationResultParameter(title, message, messages);
        p.setFormId("swc_operationconfirm");
        p.setCloseCallBack(callBack);
        return p;
    }

    public static FormShowParameter getOperationConfirmParameter(CloseCallBack callBack, String title, String message,
        List<String> messages, boolean showCancel) {
        FormShowParameter p = getOperationConfirmParameter(callBack, title, message, messages);
        p.setCustomParam("showCancel", showCancel);
        return p;
    }
}
