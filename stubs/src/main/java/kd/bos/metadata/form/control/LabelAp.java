/* Stand-in for the platform: the metadata of a label added at run time. */
package kd.bos.metadata.form.control;

import java.util.HashMap;
import java.util.Map;


public class LabelAp {
    private String key;
    private String name;
    private int fontSize;
    private boolean clickable;
    private String foreColor;

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> map = new HashMap<>();
        map.put("id", key);
        map.put("key", key);
        map.put("name", name);
        map.put("fs", fontSize);
        map.put("clickable", clickable);
        map.put("fc", foreColor);
        return map;
    }
}
