/* Stand-in for the platform: the proxy of an extension point: the default plug-in and the registered ones. */
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class HRPluginProxy<T> {
    private final List<T> plugins;

    public HRPluginProxy(List<T> plugins) {
        this.plugins = plugins;
    }

    /** Calls every plug-in in turn and returns their results. */
    public <R> List<R> callAfter(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        plugins.forEach(p -> results.add(call.apply(p)));
        return results;
    }
}
