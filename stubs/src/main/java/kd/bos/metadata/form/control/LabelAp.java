/* Stand-in for the platform: the design-time metadata of a label, turned into the control description sent to the page. */
package kd.bos.metadata.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.Style;

public class LabelAp {
    private String key;
    private LocaleString name;
    private String foreColor;
    private String backColor;
    private Style style;
    private int fontSize;
    private String radius;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setRadius(String radius) {
        this.radius = radius;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("id", key);
        c.put("text", name == null ? null : name.getLocaleValue());
        c.put("fc", foreColor);
        c.put("bc", backColor);
        c.put("fs", fontSize);
        c.put("clickable", clickable);
        c.put("r", radius);
        c.put("s", style == null ? null : style.toMap());
        return c;
    }

    private boolean clickable;

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }
}
