/*
 * Plugin for the regularization salary-adjustment form. For new data it sets defaults according to
 * whether salary-adjustment files are used for the REGULAR business type, and it stores that flag
 * in isuseadjfile. After binding it hides the basic-info panel when the flag is false. It also
 * relabels the adjentry grid columns on every grid bind.
 */
package kd.swc.hcdm.formplugin.decadjtemp.regular;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.hr.hbp.business.helper.timeline.TimelineServiceHelper;
import kd.swc.hcdm.common.constants.DecAdjRecordConstants;
import kd.swc.hcdm.common.constants.DecAdjTempConstants;
import kd.swc.hcdm.common.enums.HrDecSalaryBizType;
import kd.swc.hcdm.formplugin.decadjtemp.DecAdjTempFormUtils;

/**
 * 定调薪 - [转正]定调薪单动态表单
 *
 */
public final class DecAdjTempRegularEdit extends AbstractBasePlugIn implements DecAdjTempConstants,
        EntryGridBindDataListener {

    private static final Log logger = LogFactory.getLog(DecAdjTempRegularEdit.class);

    /** [转正]定调薪单 基本信息 面板Key */
    private static final String PANEL_SALARY_INFO = "fs_baseinfo";

    // region 重写 IFormPlugin 的 API

    @Override
    public void initialize() {
        super.initialize();
        // The grid may be missing from the layout. When it is, no bind listener is added and
        // entryGridBindData never runs.
        EntryGrid entryGrid = this.getControl("adjentry");
        if (entryGrid != null) {
            entryGrid.addDataBindListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        // 获取是否使用定调薪档案
        boolean useAdjFile = DecAdjTempFormUtils.isUseAdjFile(HrDecSalaryBizType.REGULAR);
        // The bill's end date defaults to the system's maximum effective end date.
        this.getModel().setValue("billbsled", TimelineServiceHelper.getSysMaxEffEndDate());
        // The flag is kept on the data entity so that initFileMode can read it when the form is
        // bound.
        this.getModel().setValue("isuseadjfile", useAdjFile);
        // 未使用定调薪档案时，清空国家和员工组，并设置默认调薪原因
        if (!useAdjFile) {
            // Without adjustment files, country and employee group are cleared and a fixed default
            // adjustment reason replaces any prior value.
            this.getModel().setValue("billcountry", null);
            this.getModel().setValue("billempgroup", null);
            this.getModel().setValue("salaryadjrsn", DecAdjRecordConstants.RSN_1070_S);
        }
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        // 控制基本信息面板可见性
        this.initFileMode();
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent event) {
        EntryGridBindDataListener.super.entryGridBindData(event);

        // Column names are replaced on every bind. The transfer form instead caches a marker so it
        // replaces them only once.
        DecAdjTempFormUtils.replaceEntryColumnName((EntryGrid)getControl("adjentry"));
    }

    // endregion

    // region 转正 特殊逻辑

    /** 根据是否使用定调薪档案初始化面板可见性 */
    private void initFileMode() {
        // Reads the flag saved by afterCreateNewData, or the stored value when an existing bill is
        // opened.
        boolean useAdjFile = getModel().getDataEntity().getBoolean("isuseadjfile");
        // When the flag is true nothing is changed, so the panel keeps its designed visibility.
        if (!useAdjFile) {
            // 未使用定调薪档案时隐藏基本信息面板
            this.getView().setVisible(Boolean.FALSE, PANEL_SALARY_INFO);
        }

    }

    // endregion
}
