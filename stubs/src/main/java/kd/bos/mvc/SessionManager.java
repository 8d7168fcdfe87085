/* Stand-in for the platform: the forms open in the user's session, by page id. */
package kd.bos.mvc;

import kd.bos.form.IFormView;
import kd.bos.mvc.base.BaseView;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** The open form of the page; the stand-in hands the form itself, as its plug-ins are not called here. */
    public IFormView getViewNoPlugin(String pageId) {
        return BaseView.page(pageId);
    }

    /** The show parameter of the open form of the page, or null. */
    public kd.bos.form.FormShowParameter getFormShowParameter(String pageId) {
        BaseView page = BaseView.page(pageId);
        return page == null ? null : page.getFormShowParameter();
    }
}
