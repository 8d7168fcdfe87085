/* Stand-in for the platform: the parameter of the confirm form listing why an operation needs a second look. */
package kd.swc.hsbp.business.servicehelper;

import java.util.List;


import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public class SWCShowFormServiceHelper {
    public static FormShowParameter getOperationConfirmParameter(CloseCallBack callBack, String operateName, String title, List<String> messages) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("hsbp_operationconfirm");
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCaption(operateName);
        p.setCustomParam("title", title);
        p.setCustomParam("messages", messages);
        p.setCloseCallBack(callBack);
        return p;
    }
}
