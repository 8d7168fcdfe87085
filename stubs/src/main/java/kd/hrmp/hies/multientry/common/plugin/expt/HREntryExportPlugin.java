/* Stand-in for the platform: a plug-in of the export of a bill's entry rows (the multi-entry export), called by kd.bos.standin.EntryExport. */
package kd.hrmp.hies.multientry.common.plugin.expt;

public interface HREntryExportPlugin {
    default void beforeShowTemplateSelectList(BeforeShowTemplateSelectListEventArgs args) {
    }

    default void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
    }

    default void afterQueryRefBd(AfterQueryRefBdEventArgs args) {
    }

    default void beforeWriteData(BeforeWriteDataEventArgs args) {
    }
}
