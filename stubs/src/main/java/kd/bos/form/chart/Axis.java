/* Stand-in for the platform: an axis of a chart: name, type, categories and its other options. */
package kd.bos.form.chart;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Axis {
    private final String name;
    private final AxisType type;
    private List<String> categorys;
    private final Map<String, Object> props = new LinkedHashMap<>();

    public Axis(String name, AxisType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public AxisType getType() {
        return type;
    }

    public void setCategorys(String[] categorys) {
        this.categorys = Arrays.asList(categorys);
    }

    public List<String> getCategorys() {
        return categorys;
    }

    public void setPropValue(String key, Object value) {
        props.put(key, value);
    }

    public Map<String, Object> getProps() {
        return props;
    }

    /** What the user reads off the axis: its title and categories. */
    @Override
    public String toString() {
        return name + (categorys == null ? "" : " " + categorys);
    }
}
