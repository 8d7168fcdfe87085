/* Stand-in for the platform: the event before an import template is written: plug-ins give the drop-down values of columns. */
package kd.bos.form.plugin;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BeforeDownloadImportTemplateEvent {
    private final Map<String, List<String>> baseDataDropDownValues = new LinkedHashMap<>();

    public Map<String, List<String>> getBaseDataDropDownValues() {
        return baseDataDropDownValues;
    }
}
