package kd.swc.hcdm.formplugin.adjapprbill.adjconfirm;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.hr.hbp.common.util.DomainFactory;
import kd.swc.hcdm.business.domain.adjapplication.domain.adjapproval.enums.AdjConfirmFeedbackStatus;
import kd.swc.hcdm.business.domain.adjapplication.domain.adjapproval.enums.AdjConfirmTplShow;
import kd.swc.hcdm.business.domain.adjapplication.service.AdjApprovalApplicationService;
import kd.swc.hcdm.business.domain.adjapprbill.adjconfirm.AdjConfirmHelper;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;

public final class AdjConfirmNotifyPlugin extends AbstractBasePlugIn implements ClickListener {

    private AdjApprovalApplicationService adjApprovalApplicationService =
            DomainFactory.getInstance(AdjApprovalApplicationService.class);

    private static final String SWC_HCDM_FORMPLUGIN = "swc-hcdm-formplugin";
    private static final String REFUSE = "refuse";
    private static final String CONFIRM = "confirm";
    private static final String REFUSE_ALREADY = "refusealready";
    private static final String CONFIRM_ALREADY = "confirmalready";
    private static final String CONFIRM_TEXT = "confirmtext";
    private final static String ADJCONFIRMPERSONID = "adjConfirmPersonId";
    // 30分钟
    private final static int SESSION_TIME_LIMIT = 3 * 10 * 60 * 1000;

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // 事件绑定
        Button refuse = getControl(REFUSE);
        Button confirm = getControl(CONFIRM);

        refuse.addClickListener(this);
        confirm.addClickListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        FormShowParameter showParameter = (FormShowParameter)args.getSource();
        showParameter
                .setCaption(ResManager.loadKDString("定调薪确认通知单", "AdjConfirmNotifyPlugin_0", SWC_HCDM_FORMPLUGIN));
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Long adjConfirmPersonId = (Long)showParameter.getCustomParam(ADJCONFIRMPERSONID);
        // 未传人员id时取参数pkId
        if (adjConfirmPersonId == null) {
            Object pkId = showParameter.getCustomParam("pkId");
            if (null == pkId) {
                this.getView().showErrorNotification(ResManager.loadKDString("链接已失效。", "AdjConfirmNotifyPlugin_3",
                        SWC_HCDM_FORMPLUGIN));
                return;
            }
            adjConfirmPersonId = Long.parseLong(String.valueOf(pkId));
        }
        // 设置默认不可见
        getView().setVisible(Boolean.FALSE, new String[] {REFUSE, CONFIRM, REFUSE_ALREADY, CONFIRM_ALREADY});

        // 校验是否在链接有效期内
        if (!adjApprovalApplicationService.checkExpiryTime(adjConfirmPersonId)) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("链接已失效。", "AdjConfirmNotifyPlugin_3", SWC_HCDM_FORMPLUGIN));
            return;
        }
        Long authtime = (Long)showParameter.getCustomParam("authtime");
        String client = getFormClient(showParameter);
        if (checkSessionLimit(authtime)) {
            openAdjConfirmLoginForm(adjConfirmPersonId, client);
        } else {
            // 获取定调模板显示选项
            Map<String, Object> contentMap =
                    adjApprovalApplicationService.queryAdjConfirmNotify(adjConfirmPersonId.longValue());
            String buttonselect = (String)contentMap.get("buttonselect");
            boolean pcSource = AdjConfirmHelper.isPcSource(client);

            // 解析模板上定的富文本框
            if (pcSource) {
                RichTextEditor richTextEditor = (RichTextEditor)getView().getControl(CONFIRM_TEXT);
                richTextEditor.setText((String)contentMap.get("htmlText"));
            } else {
                Html html = getControl(CONFIRM_TEXT);
                html.setConent((String)contentMap.get("htmlText"));
            }
            String[] selects = buttonselect.split(",");
            List<String> selectList = new ArrayList<>(selects.length);
            for (String select : selects) {
                if (StringUtils.isNotBlank(select)) {
                    selectList.add(select);
                }
            }
            String confirmStatus = (String)contentMap.get("confirmstatus");
            List<String> keys = AdjConfirmTplShow.getKeysByCode(selectList);

            // 放入缓存
            getView().getPageCache().put("selectList", JSON.toJSONString(keys));
            setButtonVisible(keys, confirmStatus);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Long adjConfirmPersonId = (Long)showParameter.getCustomParam(ADJCONFIRMPERSONID);
        if (adjConfirmPersonId == null) {
            Object pkId = showParameter.getCustomParam("pkId");
            if (pkId != null) {
                adjConfirmPersonId = Long.valueOf(String.valueOf(pkId));
            }
        }
        // 校验是否在链接有效期内
        if (!adjApprovalApplicationService.checkExpiryTime(adjConfirmPersonId)) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("链接已失效。", "AdjConfirmNotifyPlugin_3", SWC_HCDM_FORMPLUGIN));
            return;
        }
        // 确认或放弃之前再校验一次状态
        Map<Long, DynamicObject> dataMap =
                adjApprovalApplicationService.queryConfirmPerson(Collections.singletonList(adjConfirmPersonId));
        DynamicObject confirmData = dataMap.get(adjConfirmPersonId);
        if (confirmData == null) {
            return;
        }
        String confirmStatus = confirmData.getString("confirmstatus");
        if (AdjConfirmFeedbackStatus.CONFIRMED.getCode().equals(confirmStatus)) {
            this.getView().showErrorNotification(ResManager.loadKDString("定调薪确认状态为已确认，不能再进行确认或放弃。",
                    "AdjConfirmNotifyPlugin_6", SWC_HCDM_FORMPLUGIN));
            getView().updateView();
            return;
        }
        if (AdjConfirmFeedbackStatus.REFUSED.getCode().equals(confirmStatus)) {
            this.getView().showErrorNotification(ResManager.loadKDString("定调薪确认状态为已放弃，不能再进行确认或放弃。",
                    "AdjConfirmNotifyPlugin_7", SWC_HCDM_FORMPLUGIN));
            getView().updateView();
            return;
        }

        Long authtime = (Long)showParameter.getCustomParam("authtime");
        String client = getFormClient(showParameter);
        // 取出定调薪显示的模板选项
        String selectListJson = this.getView().getPageCache().get("selectList");
        List<String> keys = JSON.parseArray(selectListJson, String.class);
        AdjConfirmFeedbackStatus adjConfirmFeedbackStatus = null;
        Control source = (Control)evt.getSource();
        if (StringUtils.equals(source.getKey(), REFUSE)) {
            // 监听周期30分钟，超过30分钟执行新的认证
            if (checkSessionLimit(authtime)) {
                openAdjConfirmLoginForm(adjConfirmPersonId, client);
                return;
            }
            adjApprovalApplicationService.onLineConfirmRefuse(adjConfirmPersonId);
            getView().setVisible(Boolean.FALSE, new String[] {REFUSE, CONFIRM});
            adjConfirmFeedbackStatus = AdjConfirmFeedbackStatus.REFUSED;
            MultiLangEnumBridge opName = new MultiLangEnumBridge("放弃", "AdjConfirmNotifyPlugin_1", SWC_HCDM_FORMPLUGIN);
            MultiLangEnumBridge opDesc =
                    new MultiLangEnumBridge("放弃成功", "AdjConfirmNotifyPlugin_4", SWC_HCDM_FORMPLUGIN);
            SWCOpLogServiceHelper.addOpLog(getView(), "give up", opName, "", opDesc, new String[0]);
            this.getView()
                    .showSuccessNotification(
                            ResManager.loadKDString("放弃成功。", "AdjConfirmNotifyPlugin_8", SWC_HCDM_FORMPLUGIN));
        } else if (StringUtils.equals(source.getKey(), CONFIRM)) {
            // 监听周期30分钟，超过30分钟执行新的认证
            if (checkSessionLimit(authtime)) {
                openAdjConfirmLoginForm(adjConfirmPersonId, client);
                return;
            }
            adjApprovalApplicationService.onLineConfirmAgree(adjConfirmPersonId);
            getView().setVisible(Boolean.FALSE, new String[] {REFUSE, CONFIRM});
            adjConfirmFeedbackStatus = AdjConfirmFeedbackStatus.CONFIRMED;
            MultiLangEnumBridge opName = new MultiLangEnumBridge("确认", "AdjConfirmNotifyPlugin_2", SWC_HCDM_FORMPLUGIN);
            MultiLangEnumBridge opDesc =
                    new MultiLangEnumBridge("确认成功", "AdjConfirmNotifyPlugin_5", SWC_HCDM_FORMPLUGIN);
            SWCOpLogServiceHelper.addOpLog(getView(), "confirm", opName, "", opDesc, new String[0]);
            this.getView()
                    .showSuccessNotification(
                            ResManager.loadKDString("确认成功。", "AdjConfirmNotifyPlugin_9", SWC_HCDM_FORMPLUGIN));
        }
        if (adjConfirmFeedbackStatus != null) {
            setButtonVisible(keys, adjConfirmFeedbackStatus.getCode());
        }
    }

    /**
     * 是否需要重新登录（未认证，或距离认证时间超过半小时）
     */
    private boolean checkSessionLimit(Long authtime) {
        return null == authtime || (System.currentTimeMillis() - authtime > SESSION_TIME_LIMIT);
    }

    private String getFormClient(FormShowParameter showParameter) {
        return StringUtils.contains(showParameter.getFormConfig().getModelType(), "mobileform") ? "Mobile"
                : RequestContext.get().getClient();
    }

    // 打开PC，H5身份验证页
    private void openAdjConfirmLoginForm(Long adjConfirmPersonId, String client) {
        String formId =
                AdjConfirmHelper.formShowFormIdBySource(client, "hcdm_pcadjlogin", "hcdm_h5adjlogin");
        FormShowParameter parameter;
        ShowType showType = ShowType.Modal;
        if (AdjConfirmHelper.isPcSource(client)) {
            parameter = new FormShowParameter();
        } else {
            parameter = new MobileFormShowParameter();
            showType = ShowType.Floating;
        }
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(showType);
        parameter.setCustomParam(ADJCONFIRMPERSONID, adjConfirmPersonId);
        parameter.setParentPageId(getView().getFormShowParameter().getPageId());
        parameter.setCustomParam("pkId", String.valueOf(adjConfirmPersonId));
        this.getView().showForm(parameter);
    }

    private void setButtonVisible(List<String> keys, String confirmStatus) {
        // 没有反馈状态时不处理
        if (StringUtils.isBlank(confirmStatus)) {
            return;
        }
        boolean isEnable = false;
        // 有反馈的话，则把选项改为已确认或者已拒绝展示
        if (AdjConfirmFeedbackStatus.CONFIRMED.getCode().equals(confirmStatus)) {
            Collections.replaceAll(keys, CONFIRM, CONFIRM_ALREADY);
            isEnable = true;
        } else if (AdjConfirmFeedbackStatus.REFUSED.getCode().equals(confirmStatus)) {
            Collections.replaceAll(keys, REFUSE, REFUSE_ALREADY);
            isEnable = true;
        }
        for (String key : keys) {
            getView().setVisible(true, new String[] {key});
            if (isEnable) {
                getView().setEnable(false, new String[] {key});
            }
        }

    }
}
