/* Stand-in for the platform: whether a list column is shown. */
package kd.bos.form;

public enum ListVisible {
    NOT(0), DEFAULT(1);

    private final int visible;

    ListVisible(int visible) {
        this.visible = visible;
    }

    public int getVisible() {
        return visible;
    }
}
