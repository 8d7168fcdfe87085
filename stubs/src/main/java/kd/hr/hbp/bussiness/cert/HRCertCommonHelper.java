/* Stand-in for the platform: the licence notice form (hbp_certnotice), opened with its kind, title and message. */
package kd.hr.hbp.bussiness.cert;

import kd.bos.form.FormShowParameter;

public class HRCertCommonHelper {
    public static FormShowParameter getFormShowParameter(String noticeType, String title, String message) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("hbp_certnotice");
        p.setCustomParam("noticetype", noticeType);
        p.setCustomParam("title", title);
        p.setCustomParam("message", message);
        return p;
    }
}
