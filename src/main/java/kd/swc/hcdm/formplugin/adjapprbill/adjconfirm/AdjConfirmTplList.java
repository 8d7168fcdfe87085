/*
 * Acts as a list dialog whose double-clicked or hyperlinked row is not opened but turned into the
 * donothing_update operation. That operation and donothing_ok each return a map to the parent view
 * with isUpdate true or false, the op and confirmIds custom parameters the list was opened with,
 * and the selected row's primary key as tplId. The list then closes.
 */
package kd.swc.hcdm.formplugin.adjapprbill.adjconfirm;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.events.ListRowClickEvent;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * 定调薪确认模板列表
 */
public final class AdjConfirmTplList extends SWCDataBaseList {
    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        Control control = (Control) evt.getSource();
        String clkKey = control.getKey();
        // Only double-clicks on the billlistap grid are redirected; other sources follow the
        // default behaviour.
        if ("billlistap".equals(clkKey)) {
            evt.setCancel(true);
            this.getView().invokeOperation("donothing_update");
        }
    }

    /**
     * 超链接点击事件
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        args.setCancel(true);
        this.getView().invokeOperation("donothing_update");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        IListView listView = (IListView) this.getView();
        // Null when there is no view or no selected row, in which case tplId is returned as null.
        Long primaryKeyId = Optional.ofNullable(listView)
                .map(IListView::getCurrentSelectedRowInfo)
                .map(info -> (Long) info.getPrimaryKeyValue()).orElse(null);
        switch (operateKey) {
            case "donothing_update" -> {
                Map<String, Object> returnData = new HashMap<>(16);
                //是否更新业务数据
                returnData.put("isUpdate", Boolean.TRUE);
                returnData.put("op", this.getView().getFormShowParameter().getCustomParam("op"));
                returnData.put("confirmIds", this.getView().getFormShowParameter().getCustomParam("confirmIds"));
                returnData.put("tplId", primaryKeyId);
                // The data is returned before the view closes so the parent's close callback
                // receives it.
                this.getView().returnDataToParent(returnData);
                this.getView().close();
            }
            case "donothing_ok" -> {
                Map<String, Object> returnData = new HashMap<>(16);
                //是否更新业务数据
                returnData.put("isUpdate", Boolean.FALSE);
                returnData.put("op", this.getView().getFormShowParameter().getCustomParam("op"));
                returnData.put("confirmIds", this.getView().getFormShowParameter().getCustomParam("confirmIds"));
                returnData.put("tplId", primaryKeyId);
                this.getView().returnDataToParent(returnData);
                this.getView().close();
            }
            default -> {}
        }


    }

}
