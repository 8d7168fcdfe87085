/*
 * Sets up the onboarding sub-form around the isuseadjfile flag. When new data is created,
 * DecAdjTempFormUtils decides the flag for the ONBRD business type. If the adjustment file is not
 * used, file fields are cleared and a fixed adjustment reason is set. Before binding, the flag
 * shows or hides the file info panel. During grid binding it hides two adjentry columns; the grid
 * listener is registered in initialize so it is in place before any bind.
 */
package kd.swc.hcdm.formplugin.decadjtemp.onbrd;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.sdk.hr.hbp.business.helper.timeline.TimelineServiceHelper;
import kd.swc.hcdm.common.constants.DecAdjRecordConstants;
import kd.swc.hcdm.common.constants.DecAdjTempConstants;
import kd.swc.hcdm.common.enums.HrDecSalaryBizType;
import kd.swc.hcdm.formplugin.decadjtemp.DecAdjTempFormUtils;

public class DecAdjTempOnBrdEdit extends AbstractBasePlugIn implements DecAdjTempConstants, EntryGridBindDataListener {
    /**
     * Key of the panel that is visible only while isuseadjfile is true.
     */
    private static final String KEY_FILE_INFO_PANEL = "fs_fileinfo";

    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid = (EntryGrid) this.getControl("adjentry");
        entryGrid.addDataBindListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        boolean useAdjFile = DecAdjTempFormUtils.isUseAdjFile(HrDecSalaryBizType.ONBRD);
        this.getModel().setValue("isuseadjfile", useAdjFile);
        // The bill end date always starts at the system's maximum effective end date.
        this.getModel().setValue("billbsled", TimelineServiceHelper.getSysMaxEffEndDate());
        if (!useAdjFile) {
            this.getModel().setValue("billcountry", null);
            this.getModel().setValue("billempgroup", null);
            this.getModel().setValue("salaryadjrsn", DecAdjRecordConstants.RSN_1070_S);
        }
    }

    /**
     * Skipped until data is loaded, because the flag is read from the data entity.
     */
    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        if (!getModel().isDataLoaded()) {
            return;
        }
        boolean isUseAdjFile = getModel().getDataEntity().getBoolean("isuseadjfile");
        getView().setVisible(isUseAdjFile, KEY_FILE_INFO_PANEL);
    }

    /**
     * When the adjustment file is not used, the overstandardtype and graderankshow columns are
     * hidden on every bind. Nothing is hidden if the grid control is absent.
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent event) {
        EntryGrid entryGrid = (EntryGrid) this.getControl("adjentry");
        boolean isUseAdjFile = getModel().getDataEntity().getBoolean("isuseadjfile");
        if (entryGrid != null && !isUseAdjFile) {
            entryGrid.setColumnProperty("overstandardtype", "visible", false);
            entryGrid.setColumnProperty("graderankshow", "visible", false);
        }
    }
}
