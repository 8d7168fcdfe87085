/* Stand-in for the platform: a series of a chart: its name, colour, label and options (data among them). */
package kd.bos.form.chart;

import java.util.LinkedHashMap;
import java.util.Map;

public class Series {
    private final String name;
    private String itemColor;
    private Label label;
    private final Map<String, Object> props = new LinkedHashMap<>();

    public Series(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setItemColor(String itemColor) {
        this.itemColor = itemColor;
    }

    public String getItemColor() {
        return itemColor;
    }

    public void setLabel(Label label) {
        this.label = label;
    }

    public Label getLabel() {
        return label;
    }

    public void setPropValue(String key, Object value) {
        props.put(key, value);
    }

    public Map<String, Object> getProps() {
        return props;
    }
}
