/*
 * Plugin for the transfer salary-adjustment form. For new data it stores the TRANSFER
 * use-adjustment-file flag, sets the maximum end date and, when files are not used, clears country
 * and group and sets a default reason. After binding it shows the file-info panel only when the
 * flag is true. It relabels the adjentry columns once per page, using a page-cache marker to skip
 * later binds.
 */
package kd.swc.hcdm.formplugin.decadjtemp.transfer;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.hr.hbp.business.helper.timeline.TimelineServiceHelper;
import kd.swc.hcdm.common.constants.DecAdjRecordConstants;
import kd.swc.hcdm.common.constants.DecAdjTempConstants;
import kd.swc.hcdm.common.enums.HrDecSalaryBizType;
import kd.swc.hcdm.formplugin.decadjtemp.DecAdjTempFormUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 定调薪 - [调动]定调薪单动态表单
 *
 */
public final class DecAdjTempTransferEdit extends AbstractBasePlugIn
    implements EntryGridBindDataListener, DecAdjTempConstants {

    private static final Log logger = LogFactory.getLog(DecAdjTempTransferEdit.class);

    /** [调动]定调薪单 档案信息 面板Key */
    private static final String PANEL_SALARY_INFO = "flex_fileinfo";

    // region 常用的操作标识
    /**
     * 页面缓存中 是否已替换调薪明细列名称 标识 的key
     */
    private static final String NEED_REPLACE_ENTRY_COLUMN_NAME = "isReplaceEntryColumnName";

    /**
     * A cached value equal to this, ignoring case, also counts as not yet replaced.
     */
    private static final String FALSE = "false";

    /**
     * 已替换调薪明细列名称 的标识值
     */
    private static final String IS_NEED_REPLACE_ENTRY_COLUMN_NAME = "true";
    // endregion

    // region 重写 IFormPlugin 的 API

    @Override
    public void initialize() {
        super.initialize();

        EntryGrid entryGrid = this.getControl("adjentry");
        if (entryGrid != null) {
            entryGrid.addDataBindListener(this);
        }
    }

    @Override
    public void registerListener(EventObject evt) {
        // Pass-through override. Nothing beyond the base registration is added.
        super.registerListener(evt);
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);

        // 获取是否使用定调薪档案
        boolean useAdjFile = DecAdjTempFormUtils.isUseAdjFile(HrDecSalaryBizType.TRANSFER);
        // 默认失效日为系统最大失效日
        this.getModel().setValue("isuseadjfile", useAdjFile);
        // The default end date is the system's maximum effective end date.
        this.getModel().setValue("billbsled", TimelineServiceHelper.getSysMaxEffEndDate());
        // 未使用定调薪档案时，清空国家和员工组，并设置默认调薪原因
        if (!useAdjFile) {
            this.getModel().setValue("billcountry", null);
            this.getModel().setValue("billempgroup", null);
            // A fixed default reason is used when adjustment files are off.
            this.getModel().setValue("salaryadjrsn", DecAdjRecordConstants.RSN_1070_S);
        }
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        this.initTransferPanel();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent event) {
        EntryGridBindDataListener.super.entryGridBindData(event);
        IPageCache pageCache = this.getView().getPageCache();
        // 页面缓存取出是否替换过 调薪明细 的列名称
        String isReplaceEntryColumnName = pageCache.get(NEED_REPLACE_ENTRY_COLUMN_NAME);
        // Example: on the first bind the cache returns nothing, so the columns are renamed and
        // "true" is stored. A second bind reads "true" and skips. A stored "FALSE" would rename
        // again.
        if (SWCStringUtils.isEmpty(isReplaceEntryColumnName) || FALSE.equalsIgnoreCase(isReplaceEntryColumnName)) {
            DecAdjTempFormUtils.replaceEntryColumnName((EntryGrid)getControl("adjentry"));
            pageCache.put(NEED_REPLACE_ENTRY_COLUMN_NAME, IS_NEED_REPLACE_ENTRY_COLUMN_NAME);
        }
    }
    // endregion

    // region 调动 特殊逻辑

    /** 根据是否使用定调薪档案控制档案信息面板可见性 */
    private void initTransferPanel() {
        boolean useAdjFile = getModel().getDataEntity().getBoolean("isuseadjfile");
        // Visibility is set both ways from the flag, unlike the regularization form, which only
        // ever hides its panel.
        this.getView().setVisible(useAdjFile, PANEL_SALARY_INFO);
    }

    // endregion
}
