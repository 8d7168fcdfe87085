/* Stand-in for the platform: an item of a combo field. */
package kd.bos.form.field;

public class ComboItem {
    private final String caption;
    private final String value;
    private boolean itemVisible = true;

    public ComboItem(String caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public String getCaption() {
        return caption;
    }

    public String getValue() {
        return value;
    }

    public boolean isItemVisible() {
        return itemVisible;
    }

    public void setItemVisible(boolean itemVisible) {
        this.itemVisible = itemVisible;
    }
}
