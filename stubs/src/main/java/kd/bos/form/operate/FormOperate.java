/* Stand-in for the platform: an operation invoked on a form, with its key, kind and options. */
package kd.bos.form.operate;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.standin.Meta;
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

    /** The operation's name: the form metadata's "names" entry, else its key. */
    public LocaleString getOperateName() {
        com.alibaba.fastjson.JSONObject names = Meta.raw(((kd.bos.mvc.base.BaseView) view).getFormShowParameter().getFormId()).getJSONObject("names");
        return new LocaleString(names != null && names.containsKey(operateKey) ? names.getString(operateKey) : operateKey);
    }
}
