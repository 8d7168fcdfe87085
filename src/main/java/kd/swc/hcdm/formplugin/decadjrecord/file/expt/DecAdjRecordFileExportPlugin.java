/*
 * Export plugin that keeps HRExportPlugin's default handling for both hooks and, before the
 * confirmation message is shown, sets the form id to hcdm_decadjrecord.
 */
package kd.swc.hcdm.formplugin.decadjrecord.file.expt;

import kd.hr.expt.common.plugin.AfterLoadUserPluginEventArgs;
import kd.hr.expt.common.plugin.BeforeShowConfirmMessageEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * 导出功能插件
 */
public class DecAdjRecordFileExportPlugin extends SWCDataBaseList implements HRExportPlugin {
    @Override
    public void afterLoadUserPlugin(AfterLoadUserPluginEventArgs args) {
        HRExportPlugin.super.afterLoadUserPlugin(args);
    }

    @Override
    public void beforeShowConfirmMessage(BeforeShowConfirmMessageEventArgs args) {
        HRExportPlugin.super.beforeShowConfirmMessage(args);
        // Set after the default handler runs, so this form id is the one that remains.
        args.setFormId("hcdm_decadjrecord");
    }

}
