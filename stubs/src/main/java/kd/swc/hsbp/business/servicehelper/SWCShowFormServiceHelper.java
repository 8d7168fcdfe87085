/* Stand-in for the platform: the parameters of the salary cloud's operation result and confirm forms. */
package kd.swc.hsbp.business.servicehelper;

import java.util.List;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public class SWCShowFormServiceHelper {
    public static FormShowParameter getOperationResultParameter(String title, String message, List<String> details) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("swc_operationresult");
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCaption(title);
        p.setCustomParam("message", message);
        p.setCustomParam("details", details);
        return p;
    }

    public static FormShowParameter getOperationConfirmParameter(CloseCallBack closeCallBack, String title, String message, List<String> details) {
        FormShowParameter p = getOperationResultParameter(title, message, details);
        p.setFormId("swc_operationconfirm");
        p.setCloseCallBack(closeCallBack);
        return p;
    }

    /** A dialog asking for a date (hsbp_dateconfirm); it closes returning the date chosen. */
    public static FormShowParameter getDateConfirmFormShowParameter(String caption, String content, boolean mustInput,
        CloseCallBack closeCallBack, String title, String dateCaption, String minDate) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("hsbp_dateconfirm");
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCaption(caption);
        p.setCustomParam("content", content);
        p.setCustomParam("title", title);
        p.setCustomParam("datecaption", dateCaption);
        p.setCustomParam("mindate", minDate);
        p.setCustomParam("mustinput", mustInput);
        p.setCloseCallBack(closeCallBack);
        return p;
    }

    public static FormShowParameter getOperationConfirmParameter(CloseCallBack closeCallBack, String title, String message,
        List<String> details, boolean showCancel) {
        FormShowParameter p = getOperationConfirmParameter(closeCallBack, title, message, details);
        p.setCustomParam("showCancel", showCancel);
        return p;
    }
}
