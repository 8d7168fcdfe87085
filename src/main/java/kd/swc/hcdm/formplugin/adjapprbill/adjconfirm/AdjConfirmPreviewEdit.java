/*
 * Drives the preview panel for one confirmation person, whose id arrives as the custom parameter
 * adjconfirmpersonid. Before binding, the application service is queried with that id, and the
 * returned map fills the labels, gender icon, status label and rich text. The print, preview and
 * download buttons each re-read the same id and check a permission for hcdm_decadjconfirm. They
 * then ask the service for PDF URLs or a print job, and print and download log each outcome.
 * Printing is two-phase: the button opens a print setting dialog, and confirming it with btnok
 * comes back through closedCallBack to print directly.
 */
package kd.swc.hcdm.formplugin.adjapprbill.adjconfirm;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.hr.hbp.common.util.DomainFactory;
import kd.swc.hcdm.business.domain.adjapplication.domain.adjapproval.enums.AdjConfirmFeedbackStatus;
import kd.swc.hcdm.business.domain.adjapplication.service.AdjApprovalApplicationService;
import kd.swc.hcdm.business.domain.adjapprbill.adjconfirm.AdjConfirmHelper;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCBaseFormPlugin;

import org.apache.commons.collections.CollectionUtils;

/**
 * 定调薪确认--预览面板
 */

public final class AdjConfirmPreviewEdit extends SWCBaseFormPlugin implements AdjConfirmBaseEdit {
    /**
     * 定调薪审批申请服务
     */
    private AdjApprovalApplicationService adjApprovalApplicationService = (AdjApprovalApplicationService) DomainFactory.getInstance(AdjApprovalApplicationService.class);
    // 打印
    private static final String BTN_PRINT = "btnprint";
    // 预览
    private static final String BTN_PREVIEW = "btnpreview";
    // 下载
    private static final String BTN_DOWNLOAD = "download";

    /**
     * 注册事件
     *
     * @param eventObject 事件对象
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // 获取控件
        Button print = this.getControl(BTN_PRINT);
        Button preview = this.getControl(BTN_PREVIEW);
        Button download = this.getControl(BTN_DOWNLOAD);

        // The three buttons must exist on the form, since the getControl results are used without
        // a null check; all their clicks land in click below.
        print.addClickListener(this);
        preview.addClickListener(this);
        download.addClickListener(this);
    }

    /**
     * 绑定数据前事件
     *
     * @param eventObject 事件对象
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        // The id parameter must be a numeric string, because Long.parseLong throws
        // NumberFormatException for a missing or non-numeric value. The service must also return
        // an entry for that id, since param is dereferenced without a null check.
        super.beforeBindData(eventObject);
        // 获取参数（定调薪确认人员id）
        Long adjConfirmPersonId = Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("adjconfirmpersonid"));
        // 调用服务，根据id查询需要的信息
        Map<Long, Map<String, Object>> previewParam = adjApprovalApplicationService.queryAdjConfirmPreviewParam(Collections.singletonList(adjConfirmPersonId));
        // 获取员工信息
        Map<String, Object> param = previewParam.get(adjConfirmPersonId);
        // 设置值
        Label name = this.getControl("employeename");
        Label personnumber = this.getControl("employeenumber");
        Label company = this.getControl("company");
        Label depempadminorg = this.getControl("depempadminorg");
        Label job = this.getControl("job");
        Label position = this.getControl("position");
        Label phone = this.getControl("phone");
        Label peremail = this.getControl("peremail");
        RichTextEditor richTextEditor = this.getControl("confirmtext");

        // Each value is cast to String, so the service map is expected to hold strings under these
        // keys; a value of another type would fail the cast.
        name.setText((String) param.get("employeename"));
        personnumber.setText((String) param.get("employeenumber"));
        company.setText((String) param.get("company"));
        depempadminorg.setText((String) param.get("depempadminorg"));
        job.setText((String) param.get("job"));
        position.setText((String) param.get("position"));
        // Gender is shown as an icon instead of text; setGender maps the code to an image or hides
        // the control.
        this.setGender((String) param.get("gender"), "gender");
        phone.setText((String) param.get("phone"));
        peremail.setText((String) param.get("peremail"));
        richTextEditor.setText(String.format(Locale.ROOT, "%s", (String) param.get("confirmtext")));
        // For a known status code, exactly one of the three status fields keeps its text and stays
        // visible.
        this.setLableVisibleByStatus((String) param.get("feedbackstatus"));
        IFormView view = this.getView();
        // 信息为空时隐藏对应的图标
        if (StringUtils.isBlank((String) param.get("company"))) {
            // StringUtils.isBlank treats null, empty and whitespace-only text alike. For example,
            // a null company hides only vectorap, while the other three icons keep their state.
            view.setVisible(Boolean.FALSE, new String[]{"vectorap"});
        }
        if (StringUtils.isBlank((String) param.get("depempadminorg"))) {
            view.setVisible(Boolean.FALSE, new String[]{"vectorap1"});
        }
        if (StringUtils.isBlank((String) param.get("job"))) {
            view.setVisible(Boolean.FALSE, new String[]{"vectorap2"});
        }
        if (StringUtils.isBlank((String) param.get("position"))) {
            view.setVisible(Boolean.FALSE, new String[]{"positionvec"});
        }
    }

    /**
     * 根据传入的反馈状态设置状态标签并隐藏其余标签
     *
     * @param status 反馈状态
     */
    private void setLableVisibleByStatus(String status) {
        // 设置状态为已确认
        if (AdjConfirmFeedbackStatus.CONFIRMED.getCode().equals(status)) {
            // Putting the enum code on the left means a null status matches no branch. For any
            // status outside the three codes, nothing is set and nothing is hidden.
            this.getModel().setValue("confirmed",
                    ResManager.loadKDString("已确认", "AdjConfirmPreviewEdit_4",
                            "swc-hcdm-formplugin", new Object[0]));
            this.getView().setVisible(Boolean.FALSE, new String[]{"notconfirm", "refused"});
        } else if (AdjConfirmFeedbackStatus.NOT_CONFIRM.getCode().equals(status)) {
            this.getModel().setValue("notconfirm",
                    ResManager.loadKDString("未确认", "AdjConfirmPreviewEdit_5",
                            "swc-hcdm-formplugin", new Object[0]));
            this.getView().setVisible(Boolean.FALSE, new String[]{"confirmed", "refused"});
        } else if (AdjConfirmFeedbackStatus.REFUSED.getCode().equals(status)) {
            this.getModel().setValue("refused",
                    ResManager.loadKDString("已放弃", "AdjConfirmPreviewEdit_6",
                            "swc-hcdm-formplugin", new Object[0]));
            this.getView().setVisible(Boolean.FALSE, new String[]{"notconfirm", "confirmed"});
        }
    }

    /**
     * 监听操作
     *
     * @param evt evt
     */
    @Override
    public void click(EventObject evt) {
        // Every registered source is a Button, so the cast holds; keys other than the three
        // constants fall through to default and do nothing.
        Button item = (Button) evt.getSource();
        String key = item.getKey();
        switch (key) {
            // Print first checks item QXX0014 for the current user. Only on success does
            // print(false) run, and print checks again with hasPerm using its own permission id.
            case BTN_PRINT:
                // 当前登录用户是否具有定调薪确认表单打印权限
                boolean hasPermByPermItemNum = SWCPermissionServiceHelper.hasPermByPermItemNum(
                        RequestContext.get().getCurrUserId(),
                        this.getCheckRightAppId("0VO5EV13=I9W"),
                        "hcdm_decadjconfirm",
                        "QXX0014");
                if (hasPermByPermItemNum) {
                    // Passing false makes print open the print setting dialog instead of sending a
                    // job straight away.
                    this.print(false);
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString(
                            "无“定调薪确认”的“打印”权限，请联系管理员。",
                            "AdjConfirmPreviewEdit_0",
                            "swc-hcdm-formplugin", new Object[0]));
                }
                break;
            case BTN_PREVIEW:
                this.preview();
                break;
            case BTN_DOWNLOAD:
                this.download();
                break;
            default:
                break;
        }
    }

    /**
     * 回调事件
     *
     * @param closedCallBackEvent 回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the print setting dialog's close is handled here; print sets that action id when it
        // opens the dialog.
        if (StringUtils.equals(closedCallBackEvent.getActionId(), "print_setting_close")) {
            Object returnData = closedCallBackEvent.getReturnData();
            // The instanceof test also rejects null return data, so closing the dialog any way
            // other than btnok prints nothing.
            if (returnData instanceof String && StringUtils.equals((String) returnData, "btnok")) {
                this.print(true);
            }
        }
    }

    /**
     * 预览对应的附件链接
     */
    private void preview() {
        // 当前登录用户是否具有定调薪确认表单打印权限
        boolean hasPermByPermItemNum = SWCPermissionServiceHelper.hasPermByPermItemNum(
                RequestContext.get().getCurrUserId(),
                this.getCheckRightAppId("0VO5EV13=I9W"),
                "hcdm_decadjconfirm",
                "QXX0014");
        // Preview uses the same permission item, QXX0014, as the print button. A denial shows the
        // print error and stops before the id is read.
        if (!hasPermByPermItemNum) {
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "无“定调薪确认”的“打印”权限，请联系管理员。",
                    "AdjConfirmPreviewEdit_0",
                    "swc-hcdm-formplugin", new Object[0]));
            return;
        }
        // 获取参数（定调薪确认人员id）
        Long adjConfirmPersonId = Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("adjconfirmpersonid"));
        // 调用服务，根据id查询需要的信息
        List<String> strings = adjApprovalApplicationService.previewAdjConfirmPDF(Collections.singletonList(adjConfirmPersonId));
        // Each returned URL is opened on its own; an empty list opens nothing and shows no
        // message.
        for (String string : strings) {
            this.getView().openUrl(string);
        }
    }

    /**
     * 下载对应附件，并记录操作日志
     */
    private void download() {
        // The operation name is shared by all three log entries this method can write: denied,
        // failed and succeeded.
        MultiLangEnumBridge opName = new MultiLangEnumBridge("下载文件", "AdjConfirmPreviewEdit_2", "swc-hcdm-formplugin");
        // 当前登录用户是否具有“定调薪确认”的“下载文件”权限
        if (!SWCPermissionServiceHelper.hasPermByPermItemNum(RequestContext.get().getCurrUserId(),
                this.getCheckRightAppId("0VO5EV13=I9W"),
                "hcdm_decadjconfirm",
                "QXXATTACH005")) {
            // A denied download is both shown to the user and logged, and the method then returns
            // before reading the id.
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "无“定调薪确认”的“下载文件”权限，请联系管理员。",
                    "AdjConfirmPreviewEdit_3",
                    "swc-hcdm-formplugin", new Object[0]));
            // 记录操作日志
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("无“定调薪确认”的“下载文件”权限，请联系管理员。",
                    "AdjConfirmPreviewEdit_3",
                    "swc-hcdm-formplugin");
            SWCOpLogServiceHelper.addOpLog(this.getView(), "download", opName, "", opDesc, new String[0]);
            return;
        }
        // 获取参数（定调薪确认人员id）
        Long adjConfirmPersonId = Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("adjconfirmpersonid"));
        // 调用服务，根据id查询需要的信息
        List<String> fileUrls = adjApprovalApplicationService.downloadAdjConfirmPDF(Collections.singletonList(adjConfirmPersonId));
        // Files are handed to the view before the outcome is logged. An empty list means nothing
        // was downloaded, and that is logged as a failure rather than shown to the user.
        for (String fileUrl : fileUrls) {
            this.getView().download(fileUrl);
        }
        if (CollectionUtils.isEmpty(fileUrls)) {
            // 记录操作日志
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("下载失败。",
                    "AdjConfirmPreviewEdit_7",
                    "swc-hcdm-formplugin");
            SWCOpLogServiceHelper.addOpLog(this.getView(), "download", opName, "", opDesc, new String[0]);
        } else {
            // 记录操作日志
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("下载成功。",
                    "AdjConfirmPreviewEdit_8",
                    "swc-hcdm-formplugin");
            SWCOpLogServiceHelper.addOpLog(this.getView(), "download", opName, "", opDesc, new String[0]);
        }
    }

    /**
     * 打印：直接打印时使用默认打印机，否则打开打印设置
     *
     * @param direct 真为直接打印
     */
    private void print(boolean direct) {
        // Every path past this point writes a print log entry, except the one that opens the
        // dialog.
        MultiLangEnumBridge opName = new MultiLangEnumBridge("打印", "AdjConfirmPreviewEdit_1", "swc-hcdm-formplugin");
        // 当前登录用户是否具有定调薪确认表单打印权限
        if (!SWCPermissionServiceHelper.hasPerm(this.getCheckRightAppId("0VO5EV13=I9W"),
                "hcdm_decadjconfirm",
                "4730fc9e000000ac")) {
            // 记录操作日志
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("无“定调薪确认”的“打印”权限，请联系管理员。",
                    "AdjConfirmEdit_15",
                    "swc-hcdm-formplugin");
            // The log entry is written before the error is shown; both use the AdjConfirmEdit_15
            // resource key.
            SWCOpLogServiceHelper.addOpLog(this.getView(), "print", opName, "", opDesc, new String[0]);
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "无“定调薪确认”的“打印”权限，请联系管理员。",
                    "AdjConfirmEdit_15",
                    "swc-hcdm-formplugin", new Object[0]));
            return;
        }

        // In this class, direct is true only when closedCallBack calls print after the user
        // confirms with btnok.
        if (direct) {
            // A null printer id means no default printer is set. In that case no job is sent, and
            // the user is told to set a printer first.
            Long printerId = AdjConfirmHelper.getDefaultPrinter();
            if (printerId != null) {
                // 获取参数（定调薪确认人员id）
                Long adjConfirmPersonId = Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("adjconfirmpersonid"));
                // 打印
                adjApprovalApplicationService.doPrintAdjConfirmPDF(Collections.singletonList(adjConfirmPersonId), String.valueOf(printerId));
                // 记录成功日志
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("打印成功。",
                        "AdjConfirmEdit_4",
                        "swc-hcdm-formplugin");
                // Success is logged and shown right after doPrintAdjConfirmPDF returns; if that
                // call throws, neither happens.
                SWCOpLogServiceHelper.addOpLog(this.getView(), "print", opName, "", opDesc, new String[0]);
                this.getView().showSuccessNotification(ResManager.loadKDString(
                        "打印成功。",
                        "AdjConfirmEdit_4",
                        "swc-hcdm-formplugin", new Object[0]));
            } else {
                // 记录操作日志
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("请先设置打印机。",
                        "AdjConfirmEdit_6",
                        "swc-hcdm-formplugin");
                SWCOpLogServiceHelper.addOpLog(this.getView(), "print", opName, "", opDesc, new String[0]);
                this.getView().showTipNotification(ResManager.loadKDString(
                        "请先设置打印机。",
                        "AdjConfirmEdit_6",
                        "swc-hcdm-formplugin", new Object[0]));
            }
        } else {
            // When this dialog closes, control returns through closedCallBack with
            // print_setting_close, which calls print(true) and so repeats the permission check
            // before printing.
            this.openPrintSetting(this.getView(), new CloseCallBack(this, "print_setting_close"));
        }
    }

    /**
     * 根据性别设置图标，未知性别时隐藏图标
     *
     * @param gender    性别
     * @param genderKey 图标控件标识
     */
    private void setGender(String gender, String genderKey) {
        // The control must be an Image. Code 1 selects the male icon and code 2 the female icon,
        // and the icon stays visible in both cases.
        Image genderImg = this.getControl(genderKey);
        if (null != gender) {
            switch (gender) {
                case "1":
                    genderImg.setUrl("/icons/pc/label/male.png");
                    break;

                case "2":
                    genderImg.setUrl("/icons/pc/label/female_16_16.png");
                    break;

                // Any other code, for example 3, hides the gender control.
                default:
                    this.getView().setVisible(Boolean.FALSE, new String[]{genderKey});
                    break;
            }
        } else {
            // A null gender is handled apart because a switch on a null String throws
            // NullPointerException; it also hides the control.
            this.getView().setVisible(Boolean.FALSE, new String[]{genderKey});
        }
    }

}
