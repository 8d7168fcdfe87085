/*
 * Exports only the rows on the currently shown page of the salary standard or salary-adjustment
 * contrast view. When the "export_curpagedata" operation finishes, it works out the page's start
 * and end row indexes, stores them in the page cache and asks the user to confirm. After a Yes, it
 * checks rights on the main page and opens the export progress form, passing the cached indexes
 * on. getEntryCurPageRowCount must run before createExportCurProgress, because it is the only
 * writer of the cached start and end indexes.
 */
package kd.swc.hcdm.formplugin.salarystandard.view;

import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.swc.hcdm.business.domain.salarystandard.helper.CartesianFetchDataForGridHelper;
import kd.swc.hcdm.business.domain.salarystandard.helper.CartesianFetchDataForRowHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.export.SWCExportDynamicEntryPlugin;

/**
 * <p>description: 薪酬标准/调薪对比视图—动态实体 数据导出插件</p>
 */
public final class StdViewExportDynamicEntryPlugin extends SWCExportDynamicEntryPlugin {

    /** 导出当前页的确认回调ID */
    private static final String CONFIRM_EXPORT_CUR = "confirm_exprot_cur";


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // The base export handling runs first. Only the current-page operation is handled here.
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("export_curpagedata".equals(operateKey)) {// 数据导出对话框处理数据导出项为导出当前页
            // 获取动态实体标识
            IFormView view = this.getView();
            String entryKey = (String) view.getFormShowParameter().getCustomParam("EXPORT_ENTRYKEY");
            // When the caller passed no entry key, "entryentity" is used and cached for the export
            // step.
            entryKey = SWCStringUtils.isEmpty(entryKey) ? "entryentity" : entryKey;
            // 预存动态实体标识到页面缓存
            getView().getPageCache().put("EXPORT_ENTRYKEY", entryKey);


            // 特殊处理：获取导出行数，并预存起始行/结束行数据行索引至缓存
            int rowCount = getEntryCurPageRowCount(view, entryKey);
            // 预存总数量至缓存
            getView().getPageCache().put("EXPORT_TOTAL", String.valueOf(rowCount));
            // 判断当前页是否有数据
            String noDataMsg = getNoDataMsg();
            // A zero count means the page is empty or the form id matched neither helper. In that
            // case no indexes are cached and no confirmation is shown.
            if (rowCount == 0) {
                getView().showTipNotification(noDataMsg);
                return;
            }
            // 默认提示消息
            String msg = getExportConfirmMsg(rowCount);

            // 弹窗处理用户选择
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRM_EXPORT_CUR, this);
            // The callback id ties the user's answer back to confirmCallBack below.
            view.showConfirm(msg, MessageBoxOptions.OKCancel, confirmCallBacks);
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Only a Yes on this plugin's own confirmation starts the export. Other callbacks are left
        // to the base class.
        if (CONFIRM_EXPORT_CUR.equals(event.getCallBackId()) && MessageBoxResult.Yes.equals(event.getResult())) {// 用户选择确认导出当前页数据
            // 校验主页面的数据与功能权限
            Object mainPageId = this.getView().getFormShowParameter().getCustomParam("main_page");
            // The rights check runs only when the page was opened with a "main_page" parameter. It
            // checks cancel-data and function rights on that main view and raises an exception to
            // stop the export.
            if (mainPageId != null) {
                IFormView mainView = this.getView().getView((String) mainPageId);
                SWCPermissionServiceHelper.checkCancelDataAndFunctionRightWithException(mainView, true);
            }

            FormShowParameter showParameter = createExportCurProgress(this.getView().getPageId());
            this.getView().showForm(showParameter);
        }
    }


    /**
     * <h1>获取当前页的清单行数</h1>
     */
    private int getEntryCurPageRowCount(IFormView gridView, String entryKey) {
        // The client proxy supplies the grid's paging state, meaning the rows per page and the
        // current page index, which is 1-based.
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        AbstractGrid.GridState entryState = proxy.getEntryState(entryKey);

        int total = 0;
        String mainPageId = (String)gridView.getFormShowParameter().getCustomParam("main_page");
        String formId = this.getView().getFormShowParameter().getFormId();
        // The form id selects the helper that counts all rows. Any other form id leaves total at
        // 0.
        if("hcdm_contrastgrid".equals(formId)){
            total = CartesianFetchDataForRowHelper.getMaxTotalRow( this.getView(),mainPageId, gridView.getPageId());
        }else if("hcdm_salstdcontrastview".equals(formId)){
            total = CartesianFetchDataForGridHelper.getMaxTotalRow( this.getView(),mainPageId, gridView.getPageId());
        }

        if(total == 0){
            return total;
        }
        Integer pageRows = entryState.getPageRows();
        Integer currentPageIndex = entryState.getCurrentPageIndex();
        // The indexes cover at most one page and are clamped to the total. For example, page 3
        // with 50 rows per page and 120 rows gives start 100, end min(150, 120) = 120, and 20 rows
        // to export.
        int startIndex  = (currentPageIndex -1 ) * pageRows;
        int endIndex =  Math.min(startIndex + pageRows, total);
        this.getView().getPageCache().put("CUSTOM_PARAM_START_INDEX", String.valueOf(startIndex));
        this.getView().getPageCache().put("CUSTOM_PARAM_END_INDEX", String.valueOf(endIndex));
        // The returned count is end minus start. The same two indexes are cached for
        // createExportCurProgress.
        return endIndex - startIndex;
    }


    /**
     * 总行数
     * @param gridView
     * @param entryKey
     * @return
     */
    public int getEntryRowCount(IFormView gridView, String entryKey) {

        String mainPageId = (String)gridView.getFormShowParameter().getCustomParam("main_page");
        String formId = this.getView().getFormShowParameter().getFormId();
        int total = 0;
        // It uses the same form-id dispatch as the current-page count but has no paging.
        if("hcdm_contrastgrid".equals(formId)){
            total = CartesianFetchDataForRowHelper.getMaxTotalRow( this.getView(),mainPageId,gridView.getPageId());
        }else if("hcdm_salstdcontrastview".equals(formId)){
            total = CartesianFetchDataForGridHelper.getMaxTotalRow( this.getView(),mainPageId, gridView.getPageId());
        }

        // The full-export count is capped, so 1,500,000 rows report as 1,000,000.
        if(total > 1000000){
            total = 1000000;
        }
        return total;
    }





    /**
     * <h1>创建<font color='red'>导出当前页</font>的进度条对话框</h1>
     */
    private FormShowParameter createExportCurProgress(String pageId) {
        // Going through the overridden createExportProgress means the current-page dialog also
        // carries the plugin-fetch flag.
        FormShowParameter exportProgress = createExportProgress(pageId);
        exportProgress.setCustomParam("CUSTOM_PARAM_EXPORT_CURPAGE", "true");

        // 起止行索引传入导出插件
        exportProgress.setCustomParam("CUSTOM_PARAM_START_INDEX", getView().getPageCache().get("CUSTOM_PARAM_START_INDEX"));
        exportProgress.setCustomParam("CUSTOM_PARAM_END_INDEX", getView().getPageCache().get("CUSTOM_PARAM_END_INDEX"));

        return exportProgress;
    }

    @Override
    protected FormShowParameter createExportProgress(String pageId) {
        // The rows of the dynamic entity are not stored data, so the flag tells the export step to
        // fetch them through the plugin.
        FormShowParameter exportProgress = super.createExportProgress(pageId);
        // 动态实体须由插件取数
        exportProgress.setCustomParam("CUSTOM_PARAM_FETCH_DATA", "true");
        return exportProgress;
    }

}
