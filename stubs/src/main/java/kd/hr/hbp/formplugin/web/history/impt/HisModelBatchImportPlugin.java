/* Stand-in for the platform: the batch import of history-model base data. */
package kd.hr.hbp.formplugin.web.history.impt;

import kd.bos.form.plugin.impt.BatchImportPlugin;

public class HisModelBatchImportPlugin extends BatchImportPlugin {
}
