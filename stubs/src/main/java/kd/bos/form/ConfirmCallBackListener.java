/* Stand-in for the platform: whom the answer to a message box is reported to (all plug-ins when none is named). */
package kd.bos.form;

public class ConfirmCallBackListener {
    private final String callBackId;
    private Object plugin;

    public ConfirmCallBackListener(String callBackId) {
        this.callBackId = callBackId;
    }

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public Object getPlugin() {
        return plugin;
    }
}
