/* Stand-in for the platform: the variables an operation is run with. */
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

public class OperateOption {
    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public String getVariableValue(String name) {
        return variables.get(name);
    }

    public boolean containsVariable(String name) {
        return variables.containsKey(name);
    }

    public boolean tryGetVariableValue(String name, RefObject<? super String> value) {
        value.setValue(variables.get(name));
        return variables.containsKey(name);
    }

    public Map<String, String> getVariables() {
        return variables;
    }

    public String getVariableValue(String name, String defaultValue) {
        // a variable set to null reads as absent
        return variables.get(name) == null ? defaultValue : variables.get(name);
    }

}
