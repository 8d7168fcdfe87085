/* Stand-in for the platform: a panel of a form: collapsed or not, with the controls added to it at runtime. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class Container extends Control {
    private final List<Map<String, Object>> items = new ArrayList<>();

    public void setCollapse(boolean collapse) {
        state("collapse", collapse);
    }

    public void addControls(List<Map<String, Object>> controls) {
        items.addAll(controls);
        state("items", new ArrayList<>(items));
    }

    public void deleteControls(String... keys) {
        items.removeIf(i -> Arrays.asList(keys).contains(i.get("id")));
        state("items", new ArrayList<>(items));
    }
}
