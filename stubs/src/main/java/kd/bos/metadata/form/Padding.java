/* Stand-in for the platform: the padding of a control's style. */
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Padding {
    private final Map<String, Object> sides = new LinkedHashMap<>();

    public void setTop(String v) {
        sides.put("t", v);
    }

    public void setBottom(String v) {
        sides.put("b", v);
    }

    public void setLeft(String v) {
        sides.put("l", v);
    }

    public void setRight(String v) {
        sides.put("r", v);
    }

    public Map<String, Object> toMap() {
        return sides;
    }
}
