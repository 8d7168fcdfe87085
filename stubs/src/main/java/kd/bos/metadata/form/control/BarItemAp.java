/* Stand-in for the platform: the design of a toolbar item, turned into the control the client adds. */
package kd.bos.metadata.form.control;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class BarItemAp {
    private String key;
    private LocaleString name;
    private String operationKey;

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new HashMap<>(4);
        control.put("id", key);
        control.put("type", "baritem");
        control.put("text", name == null ? null : name.getLocaleValue());
        control.put("operationKey", operationKey);
        return control;
    }
}
