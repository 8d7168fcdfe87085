/* Stand-in for the platform: a chart control. What a plug-in sets is kept in its chart data and recorded in its view
 * (state "axes", "series", "legend", "tooltip", "options") when the chart is refreshed or its view updated. */
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class Chart extends Control {
    private ChartData chartData = new ChartData();

    public Axis createXAxis(String name, AxisType type) {
        Axis axis = new Axis(name, type);
        chartData.xAxes.add(axis);
        return axis;
    }

    public Axis createYAxis(String name, AxisType type) {
        Axis axis = new Axis(name, type);
        chartData.yAxes.add(axis);
        return axis;
    }

    public BarSeries createBarSeries(String name) {
        BarSeries s = new BarSeries(name);
        chartData.series.add(s);
        return s;
    }

    public LineSeries createLineSeries(String name) {
        LineSeries s = new LineSeries(name);
        chartData.series.add(s);
        return s;
    }

    public void setLegendAlign(XAlign x, YAlign y) {
        chartData.legend.put("x", x);
        chartData.legend.put("y", y);
    }

    public void setShowLegend(boolean show) {
        chartData.legend.put("show", show);
    }

    public void setLegendPropValue(String key, Object value) {
        chartData.legend.put(key, value);
    }

    public void setShowTooltip(boolean show) {
        chartData.tooltip.put("show", show);
    }

    public void addTooltip(String key, Object value) {
        chartData.tooltip.put(key, value);
    }

    public void addFuncPath(Object path) {
        chartData.funcPaths.add(path);
    }

    public void setMargin(Position position, String value) {
        chartData.options.put("margin." + position, value);
    }

    public void setMerge(boolean merge) {
        chartData.options.put("merge", merge);
        refresh();
    }

    /** Sends the chart to the client: its data is recorded in the view. */
    public void refresh() {
        state("axes", axes());
        state("series", new ArrayList<>(chartData.series));
        state("legend", new LinkedHashMap<>(chartData.legend));
        state("tooltip", new LinkedHashMap<>(chartData.tooltip));
        state("options", new LinkedHashMap<>(chartData.options));
    }

    private Map<String, List<Axis>> axes() {
        Map<String, List<Axis>> axes = new LinkedHashMap<>();
        axes.put("x", new ArrayList<>(chartData.xAxes));
        axes.put("y", new ArrayList<>(chartData.yAxes));
        return axes;
    }
}
