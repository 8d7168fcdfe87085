/* Stand-in for the platform: the style of a control: border and padding. */
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Style {
    private Border border;
    private Padding padding;

    public void setBorder(Border border) {
        this.border = border;
    }

    public void setPadding(Padding padding) {
        this.padding = padding;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        if (border != null) {
            m.put("b", border.toMap());
        }
        if (padding != null) {
            m.put("p", padding.toMap());
        }
        return m;
    }
}
