/* Stand-in for the platform: a widget of the print template is about to be output. */
package kd.bos.print.core.plugin.event;

public class BeforeOutputWidgetEvent {
    private final String widgetKey;
    private boolean hidden;

    public BeforeOutputWidgetEvent(String widgetKey) {
        this.widgetKey = widgetKey;
    }

    public String getWidgetKey() {
        return widgetKey;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
}
