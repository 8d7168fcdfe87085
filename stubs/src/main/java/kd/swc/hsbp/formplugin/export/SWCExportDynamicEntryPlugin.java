/* Stand-in for the platform: the export of a dynamic entry grid. Operation donothing_export counts the rows
 * (getEntryRowCount), tips when there are none, else asks to confirm; Yes opens the export progress form
 * (swc_exportprogress) for the page, which fetches the rows from the grid. */
package kd.swc.hsbp.formplugin.export;

import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class SWCExportDynamicEntryPlugin extends AbstractFormPlugin {
    private static final String CONFIRM_EXPORT_ALL = "confirm_export_all";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("donothing_export".equals(args.getOperateKey())) {
            int count = getEntryRowCount(getView(), "entryentity");
            getView().getPageCache().put("EXPORT_TOTAL", String.valueOf(count));
            if (count == 0) {
                getView().showTipNotification(getNoDataMsg());
                return;
            }
            getView().showConfirm(getExportConfirmMsg(count), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRM_EXPORT_ALL, this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if (CONFIRM_EXPORT_ALL.equals(event.getCallBackId()) && MessageBoxResult.Yes.equals(event.getResult())) {
            getView().showForm(createExportProgress(getView().getPageId()));
        }
    }

    /** The rows to export: those of the entry. */
    public int getEntryRowCount(IFormView gridView, String entryKey) {
        return gridView.getModel().getEntryRowCount(entryKey);
    }

    protected String getNoDataMsg() {
        return "没有可导出的数据。";
    }

    protected String getExportConfirmMsg(int rowCount) {
        return "共" + rowCount + "行数据，确认导出？";
    }

    /** The export progress form of the page. */
    protected FormShowParameter createExportProgress(String pageId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("swc_exportprogress");
        p.setCustomParam("EXPORT_PAGEID", pageId);
        p.setCustomParam("EXPORT_TOTAL", getView().getPageCache().get("EXPORT_TOTAL"));
        p.setCustomParam("EXPORT_ENTRYKEY", getView().getPageCache().get("EXPORT_ENTRYKEY"));
        return p;
    }
}
