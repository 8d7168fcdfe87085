/*
 * Shared base for the adjustment file edit pages: it holds toolbar button keys, reads the file id
 * passed in through the form's custom parameters, and can hide the toolbar.
 */
package kd.swc.hcdm.formplugin.adjfile;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 薪酬调整档案控制版编辑页和列表控制版编辑页公共类
 */
public class SalaryAdjFileCommonEdit extends AbstractFormPlugin {
    protected static final String ADVBAR_MODIFY = "advbar_modify";
    protected static final String ADVBAR_SAVE = "advbar_save";
    protected static final String ADVBAR_CANCEL = "advbar_cancel";
    protected static final String ADVBAR_MODIFY_AFTER_AUDIT = "advbar_modifyafteraudit";
    protected static final String ADVBAR_VIEWHIS = "advbar_viewhis";
    protected static final String ADVBAR_SAVE_AFTER_AUDIT = "advbar_saveafteraudit";
    protected static final String ADVBAR_CANCEL_AFTER_AUDIT = "advbar_cancelafteraudit";

    /**
     * 根据formshow的参数获取Id
     *
     * @return 档案id
     */
    protected String getFileId() {
        // Returns null when the caller set no key_custom_param_fileid parameter; the cast expects
        // the parameter to be stored as a String.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        return (String) formShowParameter.getCustomParam("key_custom_param_fileid");
    }

    /**
     * 只有查看页面才适用这个方法！
     */
    protected void setButtonVisible() {
        // Acts only on the hcdm_adjfileinfo form opened in VIEW status; any other form or status
        // leaves the toolbar as it is.
        if (!"hcdm_adjfileinfo".equals(this.getView().getFormShowParameter().getFormId())
                || !OperationStatus.VIEW.equals(getView().getFormShowParameter().getStatus())) {
            return;
        }

        this.getView().setVisible(Boolean.FALSE, "advtoolbar");
    }
}
