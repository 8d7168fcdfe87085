/* Stand-in for the platform: the base of the salary cloud's edit plug-ins of history base data. */
package kd.swc.hsbp.formplugin.web;

import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;

public class SWCHisBaseDataSummaryEdit extends SWCDataBaseEdit {
    public void beforeImportData(BeforeImportDataEventArgs e) {
    }

    public void initImportData(InitImportDataEventArgs e) {
    }

    public void afterImportData(ImportDataEventArgs e) {
    }
}
