/* Stand-in for the platform: the hooks of an export plug-in, called by the export (kd.bos.standin.Export). */
package kd.hr.expt.common.plugin;

public interface HRExportPlugin {
    default void afterLoadUserPlugin(AfterLoadUserPluginEventArgs args) {
    }

    default void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
    }

    default void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
    }

    default void beforeShowConfirmMessage(BeforeShowConfirmMessageEventArgs args) {
    }
}
