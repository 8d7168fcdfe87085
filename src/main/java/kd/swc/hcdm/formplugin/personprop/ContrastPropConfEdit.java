/*
 * Keeps the layout of a contrast property settings form in step with its standard-contrast
 * checkbox. initView runs before data binding and again whenever that checkbox changes, so the
 * shown fields always match the stored flag. When the flag is on, the query fields and width
 * inputs are shown, and the query fields and entity object become required. When it is off, the
 * query fields and width inputs are hidden, all three inputs become optional, and the query fields
 * and width values are cleared.
 */
package kd.swc.hcdm.formplugin.personprop;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 调薪比较字段-参数设置页面插件
 */
public final class ContrastPropConfEdit extends SWCDataBaseEdit {

    private static final String KEY_IS_STD_CONTRAST_PROP = "isstdcontrastprop";
    private static final String KEY_QUERY_FIELDS = "queryfields";
    private static final String KEY_WIDTH = "width";
    private static final String KEY_ENTITY_OBJECT = "entityobject";

    @Override
    public void beforeBindData(EventObject e) {
        initView();
    }

    /**
     * 字段值改变时的回调方法。返回数据包括字段的name，值，及修改后的值、变化类型等
     *
     * @param args
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String fieldKey = args.getProperty().getName();
        switch (fieldKey) {
            // Only the checkbox re-runs the layout; changes to any other field fall through to the
            // default case and are ignored.
            case KEY_IS_STD_CONTRAST_PROP:
                initView();
                break;
            default:
                break;
        }
    }

    private void initView() {
        boolean isStdProp = this.getModel().getDataEntity().getBoolean(KEY_IS_STD_CONTRAST_PROP);
        if (isStdProp) {
            //构造显示结构
            this.getView().setVisible(Boolean.TRUE, KEY_QUERY_FIELDS, KEY_WIDTH);
            TextEdit queryField = (TextEdit) this.getControl(KEY_QUERY_FIELDS);
            queryField.setMustInput(true);
            BasedataEdit entityObject = (BasedataEdit) this.getControl(KEY_ENTITY_OBJECT);
            entityObject.setMustInput(true);
        } else {
            this.getView().setVisible(Boolean.FALSE, KEY_QUERY_FIELDS, KEY_WIDTH);
            TextEdit queryField = (TextEdit) this.getControl(KEY_QUERY_FIELDS);
            queryField.setMustInput(false);
            BasedataEdit entityObject = (BasedataEdit) this.getControl(KEY_ENTITY_OBJECT);
            entityObject.setMustInput(false);
            // Clearing the hidden values means the record never keeps query fields or a width
            // while it is marked as non-standard.
            this.getModel().setValue(KEY_QUERY_FIELDS, null);
            this.getModel().setValue(KEY_WIDTH, null);
        }
    }
}
