/*
 * Handles the analysis tab of the salary standard view form, where two icons open either a graph
 * view or a grid view. Page setup converts the form's data entity to entry data, caches it under
 * this page's id, and then opens the contrast grid view. Data integrity checks are skipped on this
 * tab, and closing it while it is the current tab clears the model's changed flag.
 */
package kd.swc.hcdm.formplugin.salarystandard;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.control.Vector;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStandardEntryData;
import kd.swc.hcdm.business.domain.salarystandard.EntityConverter;
import kd.swc.hcdm.business.domain.salarystandard.SalaryStandardCacheHelper;

/**
 * 功能描述：[形态]薪酬标准单据查看表单-分析界面插件
 */
public final class SalaryStandardAnalysisEdit extends AbstractSalaryStandardEdit {

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Each icon is looked up separately and registered only when it is present on the form.
        Vector control = (Vector) getControl("icon_special");
        if (control != null) {
            control.addClickListener(this);
        }
        Vector control1 = (Vector) getControl("icon_list");
        if (control1 != null) {
            control1.addClickListener(this);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Keys other than these two icons do nothing beyond the parent's click handling.
        switch (key) {
            case "icon_special":
                // 打开图形视图
                openGraphPage();
                break;
            case "icon_list":
                // 打开表格
                openGridQueryPage();
                break;
        }

    }

    @Override
    protected void initPage() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        SalaryStandardEntryData entryData = EntityConverter.fetchEntityFromModel(dataEntity);
        // The cache is filled before the contrast grid view is opened.
        SalaryStandardCacheHelper.putEntryData(this.getView().getPageId(), entryData);

        openContrastGridQueryView();
    }

    /**
     * @Description 功能描述: <br> 分析页面不进行校验
     */
    @Override
    protected void veriDataIntegrityInCurrentPage(BeforeDoOperationEventArgs args) {

    }

    @Override
    protected int getIndex() {
        // This is the tab position that beforeClosed compares with the curpage value.
        return 4;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        BigDecimal curPage = (BigDecimal) getModel().getValue("curpage");
        // The flag is cleared only when curpage equals this tab's index and isChangePage returns
        // false. For example, curpage 4 with no page change clears it, while curpage 2 leaves it
        // as it is.
        if (getIndex() == curPage.intValue() && !isChangePage(this.getView())) {
            getModel().setDataChanged(false);
        }
    }
}
