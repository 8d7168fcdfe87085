/* Stand-in for the platform: an operation invoked on a form, with its key, kind and options. */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public class FormOperate {
    private final String operateKey;
    private final String type;
    private final OperateOption option;
    private final IFormView view;

    public FormOperate(String operateKey, String type, OperateOption option, IFormView view) {
        this.operateKey = operateKey;
        this.type = type;
        this.option = option == null ? OperateOption.create() : option;
        this.view = view;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getType() {
        return type;
    }

    public OperateOption getOption() {
        return option;
    }

    public IFormView getView() {
        return view;
    }

    private String viewBillFormId;
    private String entityId;

    /** The operation object of a kind: the list's bill-opening kinds get their own classes. */
    public static FormOperate create(String operateKey, String type, OperateOption option, IFormView view) {
        switch (type) {
            case "modify":
                return new Modify(operateKey, type, option, view);
            case "copy":
                return new Copy(operateKey, type, option, view);
            case "new":
                return new New(operateKey, type, option, view);
            default:
                return new FormOperate(operateKey, type, option, view);
        }
    }

    /** The operation's display name, by its kind. */
    public String getOperateName() {
        switch (type) {
            case "new": return "新增";
            case "modify": return "修改";
            case "copy": return "复制";
            case "delete": return "删除";
            case "save": return "保存";
            case "submit": return "提交";
            case "audit": return "审核";
            default: return operateKey;
        }
    }

    public String getViewBillFormId() {
        return viewBillFormId;
    }

    public void setViewBillFormId(String viewBillFormId) {
        this.viewBillFormId = viewBillFormId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }
}
