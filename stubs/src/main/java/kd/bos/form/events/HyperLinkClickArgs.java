/* Stand-in for the platform: a click on a list row's hyperlink. */
package kd.bos.form.events;

public class HyperLinkClickArgs {
    private boolean cancel;

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
