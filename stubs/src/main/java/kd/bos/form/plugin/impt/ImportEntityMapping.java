/* Stand-in for the platform: how the columns of an imported file map to fields: a basedata field is matched on the property its column names. */
package kd.bos.form.plugin.impt;

import java.util.LinkedHashMap;
import java.util.Map;

public class ImportEntityMapping {
    private final Map<String, ColInfo> cols = new LinkedHashMap<>();

    public Map<String, ColInfo> getCols() {
        return cols;
    }

    public static class ColInfo {
        private final String basedataProp;

        public ColInfo(String basedataProp) {
            this.basedataProp = basedataProp;
        }

        public String getBasedataProp() {
            return basedataProp;
        }
    }
}
