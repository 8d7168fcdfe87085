/* Stand-in for the platform: the options of a chart as the client gets them: axes, series, legend, tooltip, margins. */
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ChartData {
    protected final List<Axis> xAxes = new ArrayList<>();
    protected final List<Axis> yAxes = new ArrayList<>();
    protected final List<Series> series = new ArrayList<>();
    protected final Map<String, Object> legend = new LinkedHashMap<>();
    protected final Map<String, Object> tooltip = new LinkedHashMap<>();
    protected final Map<String, Object> options = new LinkedHashMap<>();
    protected final List<Object> funcPaths = new ArrayList<>();
}
