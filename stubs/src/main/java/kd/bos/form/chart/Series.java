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

    /** What the user reads off the chart: the series' name and its points (a point's value). */
    @Override
    public String toString() {
        java.util.List<Object> points = new java.util.ArrayList<>();
        if (props.get("data") instanceof java.util.List) {
            ((java.util.List<?>) props.get("data")).forEach(p -> points.add(p instanceof Map ? ((Map<?, ?>) p).get("value") : p));
        }
        return name + " " + points;
    }
}
