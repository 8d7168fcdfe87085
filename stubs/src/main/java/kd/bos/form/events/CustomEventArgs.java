/* Stand-in for the platform: a custom event sent by the browser. */
package kd.bos.form.events;

public class CustomEventArgs {
    private final String key;
    private final String eventArgs;

    public CustomEventArgs(String key, String eventArgs) {
        this.key = key;
        this.eventArgs = eventArgs;
    }

    public String getKey() {
        return key;
    }

    public String getEventArgs() {
        return eventArgs;
    }
}
