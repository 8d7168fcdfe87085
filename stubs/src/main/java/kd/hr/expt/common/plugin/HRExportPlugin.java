/* Stand-in for the platform: the hooks of the HR export. */
package kd.hr.expt.common.plugin;

public interface HRExportPlugin {
    default void afterQueryData(AfterQueryDataEventArgs args) {
    }

    default void afterLoadUserPlugin(AfterLoadUserPluginEventArgs args) {
    }

    default void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
    }

    default void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
    }

    default void beforeShowConfirmMessage(BeforeShowConfirmMessageEventArgs args) {
    }
}
