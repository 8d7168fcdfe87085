/*
 * Runs the pick-list dialog that chooses records for a given effective date and hands them back to
 * the calling page. The caller passes a "yyyy-MM-dd" date string. The first one received is stored
 * in the page cache and put into the date field. The field value is then written back into the
 * show parameter so the list can use it. Changing the date clears any selection and refreshes the
 * list. The OK button checks the date and the selection, returns a map of the selected rows plus
 * the date, and closes the dialog. beforeClosed checks the date on double-click closes and wraps a
 * bare row collection into that same map.
 */
package kd.swc.hcdm.formplugin.adjapprbill;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.util.ReflectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 调薪档案F7插件
 */
public final class AdjFileF7FormPlugin extends AbstractFormPlugin {
    private static final String KEY_SOURCEENTITY = "_sourceEntity";
    private static final String KEY_EFFECTIVEDATE = "effectiveDate";
    private static final String DATE_FIELD = "datefield";
    private static final String F7_SELECTED_LISTAP = "f7selectedlistap";
    private static final String BILLLISTID = "billlistap";
    /**
     * The limit applies only when the "_sourceEntity" custom param equals "hcdm_applybill",
     * ignoring case: 20001 rows are refused there, and 20000 are accepted.
     */
    private static final int MAX_SELECT_NUM = 20000;
    /**
     * Page cache key for the first date string received. Because it is set only once, later binds
     * do not overwrite a date the user picked. Later reads fall back to it when the date field is
     * empty.
     */
    private static final String FIRST_EFFECTIVE_DATE = "firstEffectiveDate";
    private static final String BTN_OK = "btnok"; // 确定按钮

    /**
     * The same pattern both parses the incoming param and formats the field value back into it, so
     * the list always sees one format.
     */
    private final SimpleDateFormat sfm = new SimpleDateFormat("yyyy-MM-dd");
    private static final Log logger = LogFactory.getLog(AdjFileF7FormPlugin.class);

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Without this registration click() would never receive the OK button's events.
        Button btnOk = this.getView().getControl(BTN_OK);
        btnOk.addClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        FormShowParameter fsp = this.getView().getFormShowParameter();

        // 传入的生效日期
        String effectiveDateStr = (String) fsp.getCustomParam(KEY_EFFECTIVEDATE);
        // The cache check applies the caller's date only on the first bind; later binds keep the
        // field's current value.
        if (effectiveDateStr != null && this.getView().getPageCache().get(FIRST_EFFECTIVE_DATE) == null) {
            try {
                // 当前页面生效日期
                Date effectiveDate = sfm.parse(effectiveDateStr);
                // This is reached only after a successful parse, so a malformed string is never
                // cached.
                this.getView().getPageCache().put(FIRST_EFFECTIVE_DATE, effectiveDateStr);
                // 设置当前生效日期为传入的生效日期
                this.getModel().setValue(DATE_FIELD, effectiveDate);
            } catch (ParseException exc) {
                logger.error("effectiveDate parse error.", exc);
                // A string that does not match "yyyy-MM-dd" aborts the bind with a business
                // exception rather than leaving the field empty.
                throw new KDBizException(exc, new ErrorCode("", "effectiveDate parse error."));
            }
        }
        // Writes the field value back into the show parameter, which can differ from the caller's
        // value once the user edits it.
        Date date = this.getModel().getDataEntity().getDate(DATE_FIELD);
        if (date != null) {
            fsp.setCustomParam(KEY_EFFECTIVEDATE, sfm.format(date));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {

        String fieldKey = evt.getProperty().getName();
        // Only the date field reacts. The selection is cleared before the refresh so rows chosen
        // under the old date cannot be returned.
        if (DATE_FIELD.equals(fieldKey)) {
            clearSelectIds();
            refreshF7();
        }
    }

    /**
     * Key of the last clicked control. It stays null when the dialog closes without a click, which
     * beforeClosed uses to recognise a row double-click close.
     */
    private String btnKey = null;

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        btnKey = key;
        if (BTN_OK.equals(key)) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            if (dataEntity.getDate(DATE_FIELD) == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请按要求填写“生效日期”。", "AdjFileF7FormPlugin_3", "swc-hcdm-formplugin", new Object[0]));
                return;
            }

            BillList billList = this.getView().getControl(BILLLISTID);
            // Covers a missing list control, a null selection and an empty selection alike.
            if (null == billList || null == billList.getSelectedRows() || billList.getSelectedRows().size() <= 0) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请选择一行数据。", "AdjFileF7FormPlugin_1", "swc-hcdm-formplugin", new Object[0]));
                return;
            }

            // 已选中的人员档案
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // 来源实体
            String sourceEntity = (String) this.getView().getFormShowParameter().getCustomParam(KEY_SOURCEENTITY);

            // 调薪申请单选择人员超过一定数量直接提示
            if (selectedRows.size() > MAX_SELECT_NUM && "hcdm_applybill".equalsIgnoreCase(sourceEntity)) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("添加定调薪人员，请确保数据量不超过{0}条。", "AdjFileF7FormPlugin_2",
                        "swc-hcdm-formplugin", new Object[] {MAX_SELECT_NUM}));
                return;
            }

            Map<String, Object> returnData;
            Date date = this.getModel().getDataEntity().getDate(DATE_FIELD);
            if (date == null) {
                String firstEffectiveDateStr = (String) this.getView().getPageCache().get(FIRST_EFFECTIVE_DATE);
                if (SWCStringUtils.isNotEmpty(firstEffectiveDateStr)) {
                    try {
                        date = sfm.parse(firstEffectiveDateStr);
                    } catch (ParseException exc) {
                        logger.error("firstEffectiveDate parse error.", exc);
                        throw new KDBizException(exc, new ErrorCode("", "firstEffectiveDate parse error."));
                    }
                }
            }

            // 返回父页面（多传一个生效日期）
            returnData = new HashMap<>(16);
            // The keys "selectedRows" and "bsed" form the map the parent receives; beforeClosed
            // builds the same shape.
            returnData.put("selectedRows", selectedRows);
            returnData.put("bsed", date);
            // By the time close() runs beforeClosed, the returned value is this Map, so the
            // instanceof check there skips wrapping it a second time.
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    /**
     * 重新设置员工档案F7列表并刷新
     */
    private void refreshF7() {

        BillList billList = this.getView().getControl(BILLLISTID);
        FormShowParameter fsp = this.getView().getFormShowParameter();

        Date newDate = this.getModel().getDataEntity().getDate(DATE_FIELD);
        if (newDate != null) {
            fsp.setCustomParam(KEY_EFFECTIVEDATE, sfm.format(newDate));
        } else {
            // With the field cleared, the cached first date string is passed instead; it is null
            // if the caller supplied no date.
            String firstEffectiveDateStr = (String) this.getView().getPageCache().get(FIRST_EFFECTIVE_DATE);
            fsp.setCustomParam(KEY_EFFECTIVEDATE, firstEffectiveDateStr);
        }
        billList.refresh();
    }

    private void clearSelectIds() {
        // Assumes the hosting view is a list view; clearSelection resets the rows picked in it.
        IListView view = (IListView) this.getView();
        // The tip appears only when something was selected, but the selection is cleared either
        // way.
        if (view.getSelectedRows() != null && view.getSelectedRows().size() > 0) {
            this.getView().showTipNotification(
                ResManager.loadKDString("切换日期，已选的人员将被清空。", "AdjFileF7FormPlugin_0", "swc-hcdm-formplugin", new Object[0]));
        }
        view.clearSelection();
        F7SelectedList f7SelectedList = this.getView().getControl(F7_SELECTED_LISTAP);
        // Also empties the selected-items panel so it matches the cleared list selection.
        f7SelectedList.removeAllItems();

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String listRowDoubleClick = this.getPageCache().get("listRowDoubleClick");
        if (SWCStringUtils.isNotEmpty(listRowDoubleClick)) {
            // The flag is removed once read, so it cannot affect a later close of this page.
            this.getPageCache().remove("listRowDoubleClick");
        }
        // 双击列表行关闭时校验生效日期
        if (SWCStringUtils.isEmpty(btnKey) && Boolean.parseBoolean(listRowDoubleClick)) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            if (dataEntity.getDate(DATE_FIELD) == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请按要求填写“生效日期”。", "AdjFileF7FormPlugin_3", "swc-hcdm-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
        }
        // Reads the view's "returnToParentData" field through ReflectUtils. Only a bare
        // ListSelectedRowCollection gets wrapped here; null or any other type leaves the returned
        // data unchanged.
        Object returnData = ReflectUtils.getFieldValue("returnToParentData", this.getView());
        if (returnData == null) {
            return;
        }
        if (!(returnData instanceof ListSelectedRowCollection)) {
            return;
        }
        Date date = this.getModel().getDataEntity().getDate(DATE_FIELD);
        if (date == null) {
            String firstEffectiveDateStr = (String)this.getView().getPageCache().get(FIRST_EFFECTIVE_DATE);
            if (SWCStringUtils.isNotEmpty(firstEffectiveDateStr)) {
                try {
                    date = sfm.parse(firstEffectiveDateStr);
                } catch (ParseException exc) {
                    logger.error("firstEffectiveDate parse error.", exc);
                    throw new KDBizException(exc, new ErrorCode("", "firstEffectiveDate parse error."));
                }
            }
        }
        // Rebuilds the two-key map from click(), so the parent sees one format whichever way the
        // dialog closed.
        Map<String, Object> returnDataMap = new HashMap<>(16);
        returnDataMap.put("selectedRows", returnData);
        returnDataMap.put("bsed", date);
        this.getView().returnDataToParent(returnDataMap);
    }

}
