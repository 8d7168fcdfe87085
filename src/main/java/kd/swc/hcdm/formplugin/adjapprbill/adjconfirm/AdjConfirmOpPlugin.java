/*
 * Lets a popup report back to its parent. Clicking the update button returns the string isUpdate
 * as the popup's data and then closes the popup, so the parent can react when it closes.
 */
package kd.swc.hcdm.formplugin.adjapprbill.adjconfirm;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 确认操作：已放弃弹窗
 */
public final class AdjConfirmOpPlugin extends AbstractFormPlugin {

    private static final String BTN_UPDATE = "btnupdate";

    @Override
    public void initialize() {
        // Registering the listener here is what routes clicks on btnupdate to click below; any
        // other key is ignored there.
        this.addClickListeners(BTN_UPDATE);
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            // 点击更新按钮，通知父页面更新
            case BTN_UPDATE:
                returnTureToParent();
                break;
            default:
                break;
        }
    }

    /**
     * 给父控件返回是，关闭当前页面
     */
    private void returnTureToParent() {
        IFormView view = this.getView();
        view.returnDataToParent("isUpdate");
        view.close();
    }
}
