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
        if (invoked != null) {
            invoked.add(this);
        }
    }

    /** The operations made since the start last read them (null: nobody reads them). */
    public static java.util.List<FormOperate> invoked;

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

    private kd.bos.entity.datamodel.ListSelectedRowCollection listSelectedData = new kd.bos.entity.datamodel.ListSelectedRowCollection();

    public kd.bos.entity.datamodel.ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public void setListSelectedData(kd.bos.entity.datamodel.ListSelectedRowCollection listSelectedData) {
        this.listSelectedData = listSelectedData;
    }

    /** The operation's name: the form metadata's "names" entry, else its key. */
    public kd.bos.dataentity.entity.LocaleString getOperateName() {
        com.alibaba.fastjson.JSONObject names = kd.bos.standin.Meta.raw(getView().getFormShowParameter().getFormId()).getJSONObject("names");
        if (names == null) {
            names = kd.bos.standin.Meta.raw(getView().getEntityId()).getJSONObject("names");
        }
        return new kd.bos.dataentity.entity.LocaleString(names != null && names.containsKey(getOperateKey()) ? names.getString(getOperateKey()) : getOperateKey());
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

    /** The list row that has the focus: the list's focused row when the operation runs on a list. */
    public kd.bos.entity.datamodel.ListSelectedRow getListFocusRow() {
        if (view instanceof kd.bos.list.IListView) {
            Object pk = ((kd.bos.list.IListView) view).getFocusRowPkId();
            return pk == null ? null : new kd.bos.entity.datamodel.ListSelectedRow(pk);
        }
        return null;
    }
}
