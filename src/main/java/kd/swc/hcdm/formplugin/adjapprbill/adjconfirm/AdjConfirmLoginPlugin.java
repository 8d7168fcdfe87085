/*
 * Serves the login page for salary adjustment confirmation. Before the form opens, preOpenForm
 * checks whether the confirmation link has expired and swaps the target form for an expiry page, a
 * password-initialisation page or a login page. createNewData labels the password field by
 * password type. click checks the password against a per-person failure counter held in the app
 * cache, then opens the notice form or the phone-check form through openFormShow. Every step reads
 * the confirming person's id from the show parameter.
 */
package kd.swc.hcdm.formplugin.adjapprbill.adjconfirm;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.EventObject;
import java.util.Locale;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.hr.hbp.common.util.DomainFactory;
import kd.swc.hcdm.business.domain.adjapplication.domain.adjapproval.enums.AdjConfirmPasswordType;
import kd.swc.hcdm.business.domain.adjapplication.service.AdjApprovalApplicationService;
import kd.swc.hcdm.business.domain.adjapprbill.adjconfirm.AdjConfirmHelper;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;

/**
 * desc: 定调薪确认登录页面
 *
 */
public final class AdjConfirmLoginPlugin extends AbstractBasePlugIn {

    private static final Log logger = LogFactory.getLog(AdjConfirmLoginPlugin.class);
    /**
     * Obtained through DomainFactory and shared by all handlers. It supplies the person record,
     * expiry check, password type, account check and both login checks.
     */
    private AdjApprovalApplicationService adjApprovalApplicationService = DomainFactory.getInstance(AdjApprovalApplicationService.class);
    private static final String LOGIN = "login";
    private static final String FORGOT_PASS = "forgotpass";
    private static final String PASSWORD = "password";
    /**
     * Used both as the app cache region name and as the prefix of each per-person failure-count
     * key built in click.
     */
    public static final String LOGIN_SECRET_ERROR_KEY = "LOGIN_PASSWORD_ERROR";

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // The button and label keys registered here are the same keys click compares against to
        // pick the branch.
        Button btLogin = this.getControl(LOGIN);
        btLogin.addClickListener(this);

        Label label = this.getControl(FORGOT_PASS);
        label.addClickListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        // 链接过期时显示过期页面；定调薪确认口令类型下，无账号显示初始化密码页面，有账号显示登录页面
        FormShowParameter showParameter = (FormShowParameter) args.getSource();
        // Mobile-model forms always count as "Mobile" whatever the request says. Otherwise the
        // request context's client decides which form variant AdjConfirmHelper picks.
        String client = StringUtils.contains(showParameter.getFormConfig().getModelType(), "mobileform") ? "Mobile" : RequestContext.get().getClient();

        logger.info("client is :{}", client);
        Long adjConfirmPersonId = AdjConfirmHelper.getAdjConfirmPersonIdFromParam(showParameter);
        logger.info("adjConfirmPersonId is :{}", adjConfirmPersonId);

        // The link counts as expired if the person record is missing or past its expirytime, or if
        // the service's own expiry check fails. Either one sends the user to the expiry page.
        if (isLongLinkOverDate(adjConfirmPersonId) || !adjApprovalApplicationService.checkExpiryTime(adjConfirmPersonId)) {
            logger.info("url is expired");
            showParameter.setFormId(AdjConfirmHelper.formShowFormIdBySource(client, "hcdm_uriexpiry", "hbss_safeuriexpiry"));
            FormConfig formConfig = FormMetadataCache.getFormConfig(showParameter.getFormId());
            //将formconfig copy到showParameter中
            try {
                // Commons BeanUtils copies the second argument's properties onto the first. The
                // cached config of the expiry form therefore replaces the config the page was
                // opened with, so that form's plugins and layout apply.
                BeanUtils.copyProperties(showParameter.getFormConfig(), formConfig);
            } catch (Exception ex) {
                logger.error(ex);
                String errorMsg = ResManager.loadKDString("登录失败。", "AdjConfirmInitLoginPlugin_12", "swc-hcdm-formplugin", new Object[0]);
                // Wraps the reflection failure in a business exception so the page shows a generic
                // login-failed message instead of the raw cause.
                throw new KDBizException(ex, new ErrorCode("", errorMsg), new Object[0]);
            }
            return;
        }

        // The caption is set for every non-expired case, including password types that keep the
        // original form.
        showParameter.setCaption(ResManager.loadKDString("登录", "AdjConfirmInitLoginPlugin_0", "swc-hcdm-formplugin", new Object[0]));
        AdjConfirmPasswordType passwordType = adjApprovalApplicationService.getPasswordType(adjConfirmPersonId);
        // Only the ADJCONFIRM password type redirects. Other types, including a null type, open
        // the current login form unchanged.
        if (passwordType == AdjConfirmPasswordType.ADJCONFIRM) {
            boolean hasAdjConfirmAccount = adjApprovalApplicationService.isAdjConfirmAccount(adjConfirmPersonId);
            if (!hasAdjConfirmAccount) {
                // A person without a confirmation account must first set a password, so the
                // initialisation form is shown instead of the login form.
                showParameter.setFormId(AdjConfirmHelper.formShowFormIdBySource(client, "hcdm_adjnewpassword", "hcdm_h5adjpwdinit"));
            } else {
                showParameter.setFormId(AdjConfirmHelper.formShowFormIdBySource(client, "hcdm_pcadjlogin", "hcdm_h5adjlogin"));
            }


            FormConfig formConfig = FormMetadataCache.getFormConfig(showParameter.getFormId());

            // These three fields are set from the target form's config before the full property
            // copy below.
            showParameter.getFormConfig().setPlugins(formConfig.getPlugins());
            showParameter.getFormConfig().setCaption(formConfig.getCaption());
            showParameter.getFormConfig().setEntityTypeId(formConfig.getEntityTypeId());
            //将formconfig copy到showParameter中
            try {
                BeanUtils.copyProperties(showParameter.getFormConfig(), formConfig);
                //然后用自定义参数传递信息到弹窗界面页面
                showParameter.setCustomParam("adjConfirmPersonId", adjConfirmPersonId);
                showParameter.setCustomParam("pkId", adjConfirmPersonId);
            } catch (Exception ex) {
                logger.error(ex);
                String errorMsg = ResManager.loadKDString("登录失败。", "AdjConfirmInitLoginPlugin_12", "swc-hcdm-formplugin", new Object[0]);
                throw new KDBizException(ex, new ErrorCode("", errorMsg), new Object[0]);
            }

        }
        logger.info("final adjform is :{}", showParameter.getFormId());
    }
    /**
     * 长链接是否已过时
     */
    private boolean isLongLinkOverDate(Long adjConfirmPersonId) {
        // The service result is keyed by person id. A missing entry means no record, and that is
        // treated as expired.
        Map<Long, DynamicObject> personMap = adjApprovalApplicationService.queryConfirmPerson(Lists.newArrayList(adjConfirmPersonId));
        DynamicObject personDyObj = personMap.get(adjConfirmPersonId);
        logger.info("adjConfirmPersonId is:{}", adjConfirmPersonId);
        if( personDyObj != null && !isOverDate(personDyObj.getDate("expirytime"))) {
            return false;
        } else {
            return true;
        }
    }

    private boolean isOverDate(Date expiryTime) {
        logger.info("expiryTime is:{}", expiryTime);
        // A record with no expiry time never counts as over date.
        if (null == expiryTime) {
            return false;
        }
        return expiryTime.before(new Date());
    }

    @Override
    public void createNewData(BizDataEventArgs args) {
        Long adjConfirmPersonId = AdjConfirmHelper.getAdjConfirmPersonIdFromParam(this.getView().getFormShowParameter());
        AdjConfirmPasswordType passwordType = adjApprovalApplicationService.getPasswordType(adjConfirmPersonId);
        // Stays empty when the password type is neither PAYSLIP nor ADJCONFIRM, so the label is
        // cleared.
        String lableText = "";

        if (passwordType == AdjConfirmPasswordType.PAYSLIP) {
            // Payslip passwords hide the forgot-password link, so the phone-check flow in click is
            // only reachable for other types.
            this.getView().setVisible(Boolean.FALSE, new String[]{"forgotpass"});
            lableText = ResManager.loadKDString("工资条查询密码", "AdjConfirmInitLoginPlugin_3", "swc-hcdm-formplugin", new Object[0]);
        } else if (passwordType == AdjConfirmPasswordType.ADJCONFIRM) {

            lableText = ResManager.loadKDString("定调薪确认查询密码", "AdjConfirmInitLoginPlugin_9", "swc-hcdm-formplugin", new Object[0]);
        }

        Label label = this.getControl("salaryquerylab");
        // The label may be absent on some form variants, so a null control is skipped.
        if (null != label) {
            label.setText(lableText);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // Sets the app id from the service app id before any child form is opened from this view.
        showParameter.setAppId(showParameter.getServiceAppId());

        String client = StringUtils.contains(showParameter.getFormConfig().getModelType(), "mobileform") ? "Mobile" : RequestContext.get().getClient();
        Long adjConfirmPersonId = AdjConfirmHelper.getAdjConfirmPersonIdFromParam(showParameter);
        if (StringUtils.equals(source.getKey(), LOGIN)) {
            MultiLangEnumBridge opName = new MultiLangEnumBridge("登录", "AdjConfirmInitLoginPlugin_0",
                    "swc-hcdm-formplugin");
            String password = getModel().getDataEntity().getString(PASSWORD);
            // Blank or whitespace-only input is rejected before any service call, and it does not
            // count as a failed attempt.
            if (password == null || password.trim().isEmpty()){
                this.getView().showErrorNotification(ResManager.loadKDString("请输入密码。", "AdjConfirmLoginPlugin_5", "swc-hcdm-formplugin", new Object[0]));
                return;
            }
            boolean isAuth;
            AdjConfirmPasswordType passwordType = adjApprovalApplicationService.getPasswordType(adjConfirmPersonId);
            if (passwordType == null) {
                getView().showErrorNotification(ResManager.loadKDString("请检查定调薪确认的[passwordtype]登录密码类型值不能为空。", "AdjConfirmLoginPlugin_6", "swc-hcdm-formplugin", new Object[0]));
                return;
            }
            ISWCAppCache appCache = SWCAppCache.get(LOGIN_SECRET_ERROR_KEY);
            // The key joins the prefix, the password type code and the person id. Payslip and
            // confirmation passwords therefore keep separate failure counters for the same person.
            String cacheKey = LOGIN_SECRET_ERROR_KEY + passwordType.getCode() + adjConfirmPersonId;
            Integer errorNum = appCache.get(cacheKey, Integer.class);
            // Once the stored count reaches 5, every attempt is refused and logged without
            // checking the password until the cache entry is removed or expires.
            if (errorNum != null && errorNum >= 5) {
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("密码错误次数已达上限，请1小时后再试或重置密码。","AdjConfirmLoginPlugin_1",
                        "swc-hcdm-formplugin");
                SWCOpLogServiceHelper.addOpLog(this.getView(),"login",opName,"",opDesc);
                getView().showErrorNotification(ResManager.loadKDString("密码错误次数已达上限，请1小时后再试或重置密码。", "AdjConfirmLoginPlugin_1", "swc-hcdm-formplugin", new Object[0]));
                return;
            }
            if (passwordType == AdjConfirmPasswordType.PAYSLIP) {
                // Payslip logins are verified by the payslip check. Every other non-null type uses
                // the confirmation-password check.
                isAuth = adjApprovalApplicationService.payslipLogin(password, adjConfirmPersonId);
            } else {
                isAuth = adjApprovalApplicationService.adjConfirmQueryCountLogin(password, adjConfirmPersonId);
            }
            if (isAuth) {
                // A successful login clears the failure counter.
                appCache.remove(cacheKey);
                String formId = AdjConfirmHelper.formShowFormIdBySource(client, "hcdm_adjconfirmnotice", "hcdm_h5adjnotice");
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("登录成功","AdjConfirmInitLoginPlugin_11",
                        "swc-hcdm-formplugin");
                SWCOpLogServiceHelper.addOpLog(this.getView(),"login",opName,"",opDesc);
                // The client string is passed as the model type, so openFormShow picks a modal PC
                // form or a floating mobile form.
                openFormShow(client, formId, adjConfirmPersonId);
            } else {
                // Each failure rewrites the entry with a fresh timeout. For example, after three
                // earlier failures errorNum is 3, cacheValue becomes 4, and the message says 1 try
                // is left.
                int cacheValue = 1;
                if (errorNum != null) {
                    cacheValue = errorNum + 1;
                }
                appCache.put(cacheKey, cacheValue, 60 * 60 * 10);
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("登录密码错误，还可尝试%s次。","AdjConfirmLoginPlugin_0",
                        "swc-hcdm-formplugin");
                // The remaining count is 5 minus the new total, so the fifth failure reports 0 and
                // the next click hits the limit check above.
                SWCOpLogServiceHelper.addOpLog(this.getView(),"login",opName,"",opDesc,String.valueOf(5 - cacheValue));
                getView().showErrorNotification(String.format(Locale.ROOT,ResManager.loadKDString("登录密码错误，还可尝试%s次。", "AdjConfirmLoginPlugin_0", "swc-hcdm-formplugin", new Object[0]),String.valueOf(5 - cacheValue)));
            }
        }

        if (StringUtils.equals(source.getKey(), FORGOT_PASS)) {
            MultiLangEnumBridge opName = new MultiLangEnumBridge("忘记密码", "AdjConfirmLoginPlugin_3",
                    "swc-hcdm-formplugin");
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("忘记密码成功","AdjConfirmLoginPlugin_4",
                    "swc-hcdm-formplugin");
            SWCOpLogServiceHelper.addOpLog(this.getView(),"forgot password",opName,"",opDesc);

            // Forgot-password always goes to the phone-check form for the current client, carrying
            // the same person id.
            String formId = AdjConfirmHelper.formShowFormIdBySource(client, "hcdm_adjphonecheck", "hcdm_h5phonecheck");

            openFormShow(client, formId, adjConfirmPersonId);
        }

    }

    private void openFormShow(String modelType, String formId, Long adjConfirmPersonId) {
        FormShowParameter formShowParam = new FormShowParameter();
        ShowType showType = ShowType.Modal;
        // Any source that isPcSource rejects gets a mobile show parameter shown floating. PC
        // sources keep the modal default.
        if (!AdjConfirmHelper.isPcSource(modelType)) {
            formShowParam = new MobileFormShowParameter();
            showType = ShowType.Floating;
        }
        formShowParam.setFormId(formId);
        formShowParam.getOpenStyle().setShowType(showType);
        formShowParam.setCustomParam("adjConfirmPersonId", adjConfirmPersonId);
        formShowParam.setCustomParam("pkId", adjConfirmPersonId);
        // Links the child form to this login page as its parent.
        formShowParam.setParentPageId(this.getView().getFormShowParameter().getPageId());
        //传用户登录成功的事件戳
        if ("hcdm_adjconfirmnotice".equals(formId) || "hcdm_h5adjnotice".equals(formId)) {
            formShowParam.setCustomParam("authtime", TimeServiceHelper.getTimeStamp());
        }
        this.getView().showForm(formShowParam);
    }

}
