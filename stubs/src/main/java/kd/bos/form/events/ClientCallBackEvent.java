/* Stand-in for the platform: a call back from the client side, such as a host page notifying the page embedded in it. */
package kd.bos.form.events;

import java.util.EventObject;
import java.util.Map;

public class ClientCallBackEvent extends EventObject {
    private final String name;
    private final Map<String, Object> param;

    public ClientCallBackEvent(Object source, String name, Map<String, Object> param) {
        super(source);
        this.name = name;
        this.param = param;
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getParam() {
        return param;
    }
}
