/* Stand-in for the platform: a container of controls (a toolbar, a panel); the items it holds are recorded. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class Container extends Control {
    private final List<Object> items = new ArrayList<>();

    public void deleteControls(String[] keys) {
        items.removeIf(i -> i instanceof Map && Arrays.asList(keys).contains(((Map<?, ?>) i).get("id")));
        state("deleted", Arrays.asList(keys));
    }

    public void addControls(List<Map<String, Object>> controls) {
        items.addAll(controls);
        state("items", new ArrayList<>(items));
    }

    public void setCollapse(boolean collapse) {
        state("collapse", collapse);
    }

    /** The controls the container holds, as the form's metadata lists them under form.containers. */
    public List<Control> getItems() {
        List<Control> controls = new ArrayList<>();
        com.alibaba.fastjson.JSONObject containers = kd.bos.standin.Meta.form(getView().getFormShowParameter().getFormId(), "form").getJSONObject("containers");
        com.alibaba.fastjson.JSONArray keys = containers == null ? null : containers.getJSONArray(getKey());
        for (int i = 0; keys != null && i < keys.size(); i++) {
            Control c = getView().getControl(keys.getString(i));
            if (c != null) {
                controls.add(c);
            }
        }
        return controls;
    }
}
