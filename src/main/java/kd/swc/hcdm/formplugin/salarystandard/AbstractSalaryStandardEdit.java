/*
 * Base plugin for a four-tab salary standard wizard in which each subclass handles one tab, named
 * by getIndex, and acts only when the page in play equals that index. The active page is kept in
 * the model field curpage and copied into the nowCurrencyPage option variable of each operation,
 * so the before and after handlers of every tab plugin agree on which page issued it. Next and
 * previous navigation run as donothing operations: the before handler saves unsaved data and
 * validates the page, and the after handler moves the tab by one. Subclasses supply initPage,
 * per-page validation and the optional save, refresh and warning hooks.
 */
package kd.swc.hcdm.formplugin.salarystandard;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.guava.ImmutableMapUtil;
import kd.sdk.swc.hcdm.common.dto.stdtab.ContrastRowDataEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStandardEntryData;
import kd.swc.hcdm.business.domain.salarystandard.ContrastRelationSettingGridHelper;
import kd.swc.hcdm.business.domain.salarystandard.EntityConverter;
import kd.swc.hcdm.business.domain.salarystandard.constraint.DeleteResult;
import kd.swc.hcdm.business.domain.salarystandard.helper.ContrastDataHelper;
import kd.swc.hcdm.business.domain.salarystandard.helper.SalaryStandardPageInteractionHelper;
import kd.swc.hcdm.business.domain.salarystandard.validator.bean.ValidateResult;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @description: 薪酬标准父表单
 */
public abstract class AbstractSalaryStandardEdit extends SalaryStandardBaseEdit implements TabSelectListener {

    private static final Log LOGGER = LogFactory.getLog(AbstractSalaryStandardEdit.class);

    /**
     * Set to "true" on the save that beforeToNextPage invokes, so handlers of that save can tell
     * it came from page navigation.
     */
    protected static final String VARIABLEVALUE__ISTOPAGE = "isToPage";

    /**
     * Tab index to tab key; its size (4) is the last page, used for navigation bounds and for
     * button visibility.
     */
    protected static final Map<Integer, String> pageMap =
        ImmutableMapUtil.<Integer, String> builder().put(1, "firstpage").put(2, "secondpage").put(3, "thirdpage")
            .put(4, "fourthpage").build();

    /**
     * Only the presence of this variable is checked (tryGetVariableValue), so any value makes
     * beforeToNextPage skip integrity validation.
     */
    protected static final String OPTION_IGNORE_VALIDATE = "ignoreValidate";

    protected static final String OPTION_CURRENCY_PAGE = "nowCurrencyPage";

    protected static final String SALARYCOUNTAMOUNT = "salarycountamount";

    /**
     * Entries and fields that clearTypeRelationInfo empties in a single pass.
     */
    protected static final String[] typeRelationEntryIds = {"salarystditem", "gradeentry", "rankentry",
            "salarystddata_a", "contrastps", "contrastsumdata", "displayset"};

    protected static final String[] typeRelationFieldIds = {"isusesalarycount", SALARYCOUNTAMOUNT, "isusesalaryrank"};

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        Tab tab = (Tab)this.getView().getControl("tabap");
        // tabSelected fires for user clicks and also for tab.activeTab calls made in setTab.
        tab.addTabSelectListener(this);
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // For example, "thirdpage" gives 3; a key not in pageMap falls back to 1.
        int page = getKeyByValue(pageMap, tabKey);
        initCurrencyPage(page);
        resetCurrentPageButton(page);

        // 记录当前页签序号
        this.getModel().setValue("curpage", new BigDecimal(String.valueOf(page)));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {

    }

    public void resetCurrentPageButton(int page) {
        // A page of 0 or less means "use the active tab", as in the call after confirmchange.
        if (page <= 0) {
            Tab tab = (Tab)this.getView().getControl("tabap");
            String currentTab = tab.getCurrentTab();
            page = getKeyByValue(pageMap, currentTab);
        }
        // Only the owning plugin sets the bar: page 1 hides lastpage, and page 4 hides nextpage
        // and baritemap.
        if (getIndex() == page) {
            this.getView().setVisible(page != 1, "lastpage");
            this.getView().setVisible(page != pageMap.size(), "nextpage");
            this.getView().setVisible(page != pageMap.size(), "baritemap");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String key = formOperate.getOperateKey();
        switch (key) {
            case "donothing_nextpage":
                beforeToNextPage(args);
                break;
            case "donothing_lastpage":
                beforeToLastPage(args);
                break;
            case "save":
                beforeSave(args);
                break;
            case "submit":
                beforeSubmit(args);
                break;
            default:
                break;
        }
    }

    private void beforeSave(BeforeDoOperationEventArgs args) {
        if (isCurrentPage(args)) {
            this.doBeforeSave(args);
        }

        // Grade and rank sequence maps are set on every save, whichever page owns it.
        SalaryStandardPageInteractionHelper.setGradeRankSeqMap((AbstractFormDataModel)this.getModel(), "gradeentry",
            true);
        SalaryStandardPageInteractionHelper.setGradeRankSeqMap((AbstractFormDataModel)this.getModel(), "rankentry",
            true);
    }

    private void beforeSubmit(BeforeDoOperationEventArgs args) {
        if (isCurrentPage(args)) {
            this.doBeforeSave(args);
        }
    }

    protected void doBeforeSave(BeforeDoOperationEventArgs args) {

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        switch (key) {
            case "donothing_lastpage":
                toLastPage(args);
                refreshBarVisible(args);
                break;
            case "donothing_nextpage":
                toNextPage(args);
                refreshBarVisible(args);
                break;
            case "submit":
            case "audit":
                // The dirty flag is cleared after submit or audit even when the operation failed.
                this.getModel().setDataChanged(false);
                if (isCurrentPage(args) && operationResult != null && operationResult.isSuccess()) {
                    this.doRefreshChildPage(args);
                }
                break;
            case "confirmchange":
                if (isCurrentPage(args) && operationResult != null && operationResult.isSuccess()) {
                    // A successful confirmchange puts the form into view mode, and the buttons are
                    // reset from the active tab.
                    this.setPageStatus(OperationStatus.VIEW);
                    this.doRefreshChildPage(args);
                    this.resetCurrentPageButton(0);
                }
                break;
            case "unsubmit":
                if (isCurrentPage(args) && operationResult != null && operationResult.isSuccess()) {
                    this.setPageStatus(OperationStatus.ADDNEW);
                    this.doRefreshChildPage(args);
                }
                break;
            default:
                break;
        }
    }

    private void setPageStatus(OperationStatus status) {
        this.getView().setStatus(status);
    }

    protected void doRefreshChildPage(AfterDoOperationEventArgs args) {

    }

    private void refreshBarVisible(AfterDoOperationEventArgs args) {
        String entityId = this.getView().getEntityId();
        // History forms are left alone; on other forms the enable and disable items are hidden
        // once a navigation save succeeds with status A.
        if (!entityId.contains("his")) {
            String status = (String)this.getModel().getValue("status");
            OperationResult operationResult = args.getOperationResult();
            if (operationResult != null && operationResult.isSuccess() && SWCStringUtils.equals(status, "A")) {
                this.getView().setVisible(Boolean.FALSE, "bar_disable", "bar_enable");
            }
        }

    }

    private void toNextPage(AfterDoOperationEventArgs args) {
        if (isCurrentPage(args)) {
            // Removes the marker that beforeToNextPage put in the cache before its save.
            this.getView().getPageCache().remove("skipValidateVersionChange");
        }
        FormOperate formOperate = (FormOperate)args.getSource();
        OperateOption option = formOperate.getOption();
        // The page was written to this option by beforeToNextPage; for example, "2" leads to
        // toPage(3).
        toPage(Integer.parseInt(option.getVariableValue(OPTION_CURRENCY_PAGE)) + 1);
    }

    private void toLastPage(AfterDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate)args.getSource();
        OperateOption option = formOperate.getOption();
        toPage(Integer.parseInt(option.getVariableValue(OPTION_CURRENCY_PAGE)) - 1);
    }

    private void toPage(int page) {
        int minPage = 1;
        int maxPage = pageMap.size();
        // Targets outside 1..4 are ignored, so moving next from page 4 (target 5) leaves the tab
        // unchanged.
        if (page <= maxPage && page >= minPage) {
            setTab(page);
        }
    }

    private void beforeToNextPage(BeforeDoOperationEventArgs args) {
        boolean isSave = false;
        BigDecimal curPage = (BigDecimal)this.getModel().getValue("curpage");
        // Only the plugin that owns the page saves and validates; other tab plugins let the
        // operation pass unchanged.
        if (getIndex() == curPage.intValue()) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue(VARIABLEVALUE__ISTOPAGE, Boolean.TRUE.toString());
            // On page 4 outside change mode this call clears the dirty flag, so the save branch
            // below is skipped and nothing is saved.
            this.setCurPageToOption(operateOption);
            String status = (String)this.getModel().getValue("status");

            String tempPageStatusView =
                (String)this.getView().getFormShowParameter().getCustomParam("tempPageStatusView");
            // A tempPageStatusView value of "1" lets navigation pass without saving.
            if (null != tempPageStatusView && SWCStringUtils.equals(tempPageStatusView, "1")) {
                isSave = true;
            } else if (SWCStringUtils.equals(status, "A") && this.getModel().getDataChanged()
                && !isChangePage(this.getView())) {
                // 保存时跳过变动版本校验，切换至下一页后清除该标记
                this.getView().getPageCache().put("skipValidateVersionChange", "1");
                try {
                    // The save gets its own option, carrying isToPage and the current page. If the
                    // save throws, isSave stays false and navigation is cancelled below.
                    OperationResult result = this.getView().invokeOperation("save", operateOption);
                    isSave = result.isSuccess();
                } catch (Exception e) {
                    LOGGER.error("save before next page failed", e);
                    this.getView().showErrorNotification(String.valueOf(e.getMessage()));
                }
                if (!isSave) {
                    this.getView().getPageCache().remove("skipValidateVersionChange");
                }
                // 保存失败，页面不能跳转
            } else {
                isSave = true;
            }

            if (isSave) {
                // 记录当前页
                FormOperate formOperate = (FormOperate)args.getSource();
                OperateOption option = formOperate.getOption();
                // Writes the page into the navigation option itself, so the after handler can work
                // out the target page.
                setCurPageToOption(option);
                String status1 = (String)this.getModel().getValue("status");
                // Validation runs only in status A and only when confirmIsContinue has not set
                // ignoreValidate.
                if (!option.tryGetVariableValue(OPTION_IGNORE_VALIDATE, new RefObject<String>())
                    && SWCStringUtils.equals(status1, "A")) {
                    veriDataIntegrityBeforeDoOperation(args);
                }
            } else {
                args.setCancel(true);
            }
        }
    }

    private void beforeToLastPage(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate)args.getSource();
        OperateOption option = formOperate.getOption();
        setCurPageToOption(option);
    }

    private void setCurPageToOption(OperateOption option) {
        // An existing page variable is kept, so the page recorded at the first call wins.
        if (!option.tryGetVariableValue(OPTION_CURRENCY_PAGE, new RefObject<String>())) {
            BigDecimal curPage = (BigDecimal)this.getModel().getValue("curpage");
            option.setVariableValue(OPTION_CURRENCY_PAGE, String.valueOf(curPage.intValue()));

            // 当最后一个页签直接提交时，不用保存
            if (4 == curPage.intValue() && !isChangePage(this.getView())) {
                this.getModel().setDataChanged(false);
            }
        }

    }

    private void veriDataIntegrityBeforeDoOperation(BeforeDoOperationEventArgs args) {
        // Skipped when an earlier step has already cancelled the operation.
        if (isCurrentPage(args) && !args.isCancel()) {
            this.veriDataIntegrityInCurrentPage(args);
        }
    }

    private boolean isCurrentPage(BeforeDoOperationEventArgs args) {
        BigDecimal curPage;
        FormOperate formOperate = (FormOperate)args.getSource();
        OperateOption option = formOperate.getOption();
        Map<String, String> variables = option.getVariables();
        String curPageStr = variables.get(OPTION_CURRENCY_PAGE);
        curPage = null;
        // The page carried in the option takes priority over curpage, because operations invoked
        // from code carry the page that started them.
        if (SWCStringUtils.isEmpty(curPageStr)) {
            curPage = (BigDecimal)this.getModel().getValue("curpage");
        } else {
            curPage = new BigDecimal(curPageStr);
        }
        return getIndex() == curPage.intValue();
    }

    private boolean isCurrentPage(AfterDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate)args.getSource();
        OperateOption option = formOperate.getOption();
        Map<String, String> variables = option.getVariables();
        String curPageStr = variables.get(OPTION_CURRENCY_PAGE);
        BigDecimal curPage = null;
        if (SWCStringUtils.isEmpty(curPageStr)) {
            curPage = (BigDecimal)this.getModel().getValue("curpage");
        } else {
            curPage = new BigDecimal(curPageStr);
        }
        return getIndex() == curPage.intValue();
    }

    private void initCurrencyPage(int toPage) {
        if (getIndex() == toPage) {
            this.initPage();
        }
    }

    protected abstract void initPage();

    protected abstract void veriDataIntegrityInCurrentPage(BeforeDoOperationEventArgs beforeDoOperationEventArgs);

    protected abstract int getIndex();

    protected void setTab(int toPage) {
        Integer index = this.getIndex();
        // setTab is called on every tab plugin, but only the one whose index equals the target
        // switches the tab and updates curpage.
        if (index != null && index.equals(toPage)) {
            String tabKey = pageMap.get(toPage);
            Tab tab = (Tab)this.getControl("tabap");
            if (SWCStringUtils.isNotEmpty(tabKey)) {
                // 设置Tab，切换会触发tabSelected事件
                tab.activeTab(tabKey);
                // tab翻页滚回到页面顶部
                setFlexPanelTop("conentpanel");
                // 保存当前页签的值
                this.getModel().setValue("curpage", new BigDecimal(String.valueOf(toPage)));
            }
        }
    }

    private void setFlexPanelTop(String flexPanel) {
        // Updates the panel metadata and also sends a client command to scroll the panel back to
        // the top.
        Map<String, Object> metaMap = new HashMap<>(16);
        metaMap.put("scrollTop", Boolean.TRUE);
        this.getView().updateControlMetadata(flexPanel, metaMap);
        this.getView().executeClientCommand("panelScrollTop", new Object[] {flexPanel});
    }

    protected List<Long> getReturnDataIds(ListSelectedRowCollection rows) {
        List<Long> returnIds = new ArrayList<>(rows.size());
        for (ListSelectedRow row : rows) {
            // Primary keys are cast to Long and kept in selection order.
            returnIds.add((Long)row.getPrimaryKeyValue());
        }
        return returnIds;
    }

    protected void confirmIsContinue(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        // A return value that is not Boolean, or is false, does nothing.
        if (returnData instanceof Boolean) {
            Boolean isContinue = (Boolean)returnData;
            if (isContinue) {
                OperateOption op = OperateOption.create();
                // 忽略页面数据校验
                op.setVariableValue(OPTION_IGNORE_VALIDATE, Boolean.TRUE.toString());
                // 切换tab页签
                this.getView().invokeOperation("donothing_nextpage", op);
            }
        }
    }

    /**
     * Linear search over the four entries; any value with no match returns 1.
     */
    private int getKeyByValue(Map<Integer, String> map, Object val) {
        for (Map.Entry<Integer, String> entry : map.entrySet()) {
            if (val.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return 1;
    }

    /**
     * 展示校验结果
     *
     * @param results
     * @param args
     */
    public void showErrorResults(List<ValidateResult> results, BeforeDoOperationEventArgs args) {
        List<String> allWorningMsg = new ArrayList<>(10);
        List<String> errorMsg = new ArrayList<>(10);
        boolean hasError = false;
        for (ValidateResult result : results) {
            // A failed result at a level other than FatalError, Error or Warning still cancels the
            // operation but adds no message.
            if (!result.isSuccess()) {
                hasError = true;
                ErrorLevel level = result.getLevel();// 错误等级
                if (ErrorLevel.FatalError.equals(level) || ErrorLevel.Error.equals(level)) {
                    errorMsg.addAll(result.getErrorList());// 得到错误消息
                }
                if (ErrorLevel.Warning.equals(level)) {
                    allWorningMsg.addAll(result.getErrorList());// 得到警告消息
                }
            }
        }
        if (hasError) {
            // 不论警告、错误，都要取消操作
            args.setCancel(true);
        }
        // 错误信息需要展示
        if (!errorMsg.isEmpty()) {
            // Errors take priority, and the warning confirmation is offered only when there are no
            // errors.
            showErrorForm(errorMsg, args);
            // 只有警告信息没有错误信息
        } else if (!allWorningMsg.isEmpty()) {
            showWarningConfirmForm(allWorningMsg, args);
        }
    }

    private void showErrorForm(List<String> allErrorMsg, BeforeDoOperationEventArgs args) {
        FormOperate source = (FormOperate)args.getSource();
        if (!allErrorMsg.isEmpty()) {
            // A single message is shown as a tip. Several messages open a result form titled with
            // the operation name, with a summary built from the standard's number.
            if (allErrorMsg.size() == 1) {
                this.getView().showTipNotification(allErrorMsg.get(0));
            } else {
                String tempMessage = ResManager.loadKDString("“{0}”有内容未按要求填写。",
                    "SalaryStandardCommonValidateEdit_2", "swc-hcdm-formplugin", new Object[0]);
                String message = MessageFormat.format(tempMessage, this.getModel().getValue("number"));
                FormShowParameter parameters = SWCShowFormServiceHelper
                    .getOperationResultParameter(source.getOperateName().getLocaleValue(), message, allErrorMsg);
                this.getView().showForm(parameters);
            }

        }
    }

    protected void showWarningConfirmForm(List<String> allWarningMsg, BeforeDoOperationEventArgs args) {

    }

    /**
     * 清空页面类型关联数据
     */
    public void clearTypeRelationInfo() {
        // beginInit and endInit must stay paired; between them the value resets do not raise
        // property-change handling.
        this.getModel().beginInit();
        // 接口直接获取， 不需要触发表，重置控件视图
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        for (String entryId : typeRelationEntryIds) {
            // Collections are cleared on the data entity directly, so each entry grid has to be
            // refreshed by hand.
            dataEntity.getDynamicObjectCollection(entryId).clear();
            this.getView().updateView(entryId);
        }
        for (String fieldId : typeRelationFieldIds) {
            this.getModel().setValue(fieldId, null);
            this.getView().updateView(fieldId);
        }
        this.getModel().endInit();
    }

    /**
     * 删除涉及到的所有比较行数据
     *
     * @param deleteResult
     */
    public void doDeleteContrastData(DeleteResult deleteResult) {
        // 删除的分录行
        List<ContrastRowDataEntity> delContrastRowDataEntities = deleteResult.getContrastData();
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        // Builds the tab data from the appliedrange, contrastps and contrastsumdata entries of the
        // live data entity.
        SalaryStandardEntryData tabObj = EntityConverter.fetchEntityFromModelWithEntryName(dataEntity,
            "appliedrange", "contrastps", "contrastsumdata");
        List<ContrastRowDataEntity> contrastDataEntities = tabObj.getContrastRowEntities();
        // Removes the deleted rows from the contrast data and then writes the result back to the
        // parent entry on the view.
        ContrastDataHelper.afterDelContrastRowData(contrastDataEntities, delContrastRowDataEntities,
            tabObj.getContrastPropEntities());
        ContrastRelationSettingGridHelper.updateToParentEntry(contrastDataEntities, this.getView(), false,
            tabObj.getContrastPropEntities());
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }
}
