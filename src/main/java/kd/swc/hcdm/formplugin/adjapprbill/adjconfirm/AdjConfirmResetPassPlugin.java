/*
 * Handles the finish click of a password reset form. It checks the new password's format with
 * AdjConfirmHelper, asks the application service to reset it for the confirmation person id read
 * from the show parameters, and writes an operation log whether the reset fails or succeeds. On
 * success it removes the login-error cache entry for that person and password type, then opens a
 * result tip form. The client type decides whether that form uses the PC or H5 form id and a modal
 * or floating display.
 */
package kd.swc.hcdm.formplugin.adjapprbill.adjconfirm;

import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.hr.hbp.common.util.DomainFactory;
import kd.swc.hcdm.business.domain.adjapplication.domain.adjapproval.enums.AdjConfirmPasswordType;
import kd.swc.hcdm.business.domain.adjapplication.service.AdjApprovalApplicationService;
import kd.swc.hcdm.business.domain.adjapprbill.adjconfirm.AdjConfirmHelper;
import kd.swc.hcdm.business.domain.salarystandard.validator.bean.ValidateResult;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 密码重置插件
 *
 */
public final class AdjConfirmResetPassPlugin extends AbstractBasePlugIn {

    private AdjApprovalApplicationService adjApprovalApplicationService =
            DomainFactory.getInstance(AdjApprovalApplicationService.class);

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // The form must contain a control with key "finish"; click acts only on that key.
        Button butFinish = this.getControl("finish");
        butFinish.addClickListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        FormShowParameter showParameter = (FormShowParameter)args.getSource();
        // The caption is set before the form opens, from the resource key
        // AdjConfirmInitLoginPlugin_0.
        showParameter.setCaption(ResManager.loadKDString("登录", "AdjConfirmInitLoginPlugin_0", "swc-hcdm-formplugin"));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        IFormView formView = this.getView();
        // 控件
        Control sControl = (Control)evt.getSource();
        /*
         * 完成
         */
        if (StringUtils.equals("finish", sControl.getKey())) {
            // The same resource key supplies both the tip text passed to the result form and the
            // operation name in the log.
            String tipsContent = ResManager.loadKDString("密码修改", "AdjConfirmResetPassPlugin_1", "swc-hcdm-formplugin");
            MultiLangEnumBridge opName = new MultiLangEnumBridge("密码修改", "AdjConfirmResetPassPlugin_1", "swc-hcdm-formplugin");
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            Long adjConfirmPersonId = AdjConfirmHelper.getAdjConfirmPersonIdFromParam(showParameter);

            String newpassword = (String)this.getModel().getValue("newpassword");
            // The format check runs before any service call; a failing password only shows the
            // rule message, and nothing is reset or logged.
            if (!AdjConfirmHelper.checkPassword(newpassword)) {
                this.getView().showErrorNotification(ResManager.loadKDString("密码长度8~20个字符，必须包含大写字母、小写字母、数字、特殊字符中的3种组合。", "AdjConfirmInitLoginPlugin_1", "swc-hcdm-formplugin"));
                return;
            }

            // On failure only the first error message is shown, and an empty or null error list
            // shows nothing.
            ValidateResult validateResult = adjApprovalApplicationService.resetPassword(newpassword, adjConfirmPersonId);
            if (!validateResult.isSuccess()) {
                List<String> errorList = validateResult.getErrorList();
                if (errorList != null && !errorList.isEmpty()) {
                    this.getView().showErrorNotification(errorList.get(0));
                }
                // The logged description is the same fixed text for every failure, whichever error
                // message was shown.
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("新密码不能与旧密码相同。", "AdjConfirmResetPassPlugin_0",
                        "swc-hcdm-formplugin");
                SWCOpLogServiceHelper.addOpLog(formView, "change password", opName, "", opDesc, new String[0]);
            } else {
                // The password type is looked up only after a successful reset, and it is needed
                // to build the cache key below.
                AdjConfirmPasswordType passwordType = adjApprovalApplicationService.getPasswordType(adjConfirmPersonId);
                // 根据密码类型以及人员id移除登录错误缓存
                if (passwordType != null) {
                    ISWCAppCache appCache = SWCAppCache.get("LOGIN_PASSWORD_ERROR");
                    // The key joins the prefix, the password type code and the person id with no
                    // separator; only the entry under exactly this string is removed.
                    String cacheKey = "LOGIN_PASSWORD_ERROR" + passwordType.getCode() + adjConfirmPersonId;
                    appCache.remove(cacheKey);
                }
                MultiLangEnumBridge opDesc =
                    new MultiLangEnumBridge("密码修改成功", "AdjConfirmResetPassPlugin_2", "swc-hcdm-formplugin");
                SWCOpLogServiceHelper.addOpLog(formView, "change password", opName, "", opDesc, new String[0]);
                
                // A model type containing "mobileform" counts as "Mobile"; otherwise the request's
                // client string decides the source.
                String type = StringUtils.contains(showParameter.getFormConfig().getModelType(), "mobileform")
                    ? "Mobile" : RequestContext.get().getClient();
                // 源表单type
                String formId = AdjConfirmHelper.formShowFormIdBySource(type, "hcdm_adjopresulttip",
                    "hcdm_h5adjopresulttip");
                FormShowParameter showParam = new FormShowParameter();
                ShowType showType = ShowType.Modal;
                // Non-PC sources get a mobile show parameter with floating display; PC keeps the
                // plain parameter with modal display.
                if (!AdjConfirmHelper.isPcSource(type)) {
                    showParam = new MobileFormShowParameter();
                    showType = ShowType.Floating;
                }
                
                showParam.setFormId(formId);
                showParam.getOpenStyle().setShowType(showType);
                // The result form receives the person id and tip text as custom parameters, and
                // the parent page id links it to this view.
                showParam.setCustomParam("adjConfirmPersonId", adjConfirmPersonId);
                showParam.setCustomParam("tipsContent", tipsContent);
                showParam.setParentPageId(this.getView().getFormShowParameter().getPageId());
                // 打开页面
                this.getView().showForm(showParam);
            }
        }
    }

}
