/* 定调薪确认打印设置：确定时把所选打印机设为当前用户的默认打印机，并通知打开方（返回 btnok） */
package kd.swc.hcdm.formplugin.adjapprbill.adjconfirm;

import java.util.EventObject;


import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class AdjPrintSettingPlugin extends AbstractFormPlugin {

    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        // Only the OK button is handled; clicks on any other control return at once.
        if (!BTN_OK.equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        // A printer id of 0 means no printer was picked. The stored defaults are then left alone,
        // but the dialog still returns btnok and closes.
        long printerId = this.getModel().getDataEntity().getLong("printer.id");
        if (printerId != 0L) {
            long userId = RequestContext.get().getCurrUserId();
            // Loads all of the user's printers plus the chosen one, even if the chosen one belongs
            // to another user, so that it can be reassigned.
            DynamicObject[] printers = BusinessDataServiceHelper.load("bos_cloudprinter", "id,user,isdefault",
                new QFilter[] {new QFilter("user", "=", userId).or(new QFilter("id", "=", printerId))});
            // The chosen printer becomes the default and is claimed by the current user. Every
            // other loaded printer of the user has its default flag cleared, and all of them are
            // saved together.
            for (DynamicObject printer : printers) {
                boolean chosen = printer.getLong("id") == printerId;
                printer.set("isdefault", chosen);
                if (chosen) {
                    printer.set("user", userId);
                }
            }
            SaveServiceHelper.save(printers);
        }
        this.getView().returnDataToParent(BTN_OK);
        this.getView().close();
    }
}
