/* Stand-in for the platform: asks the import plug-in for its settings. */
package kd.swc.hsbp.formplugin.imports.event;

import kd.swc.hsbp.business.export.entity.ImportConfig;

public class OnGetImportConfigEvent {
    private ImportConfig importConfig;

    public ImportConfig getImportConfig() {
        return importConfig;
    }

    public void setImportConfig(ImportConfig importConfig) {
        this.importConfig = importConfig;
    }
}
