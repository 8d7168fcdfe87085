/* Stand-in for the platform: the button a user answered a message box with. */
package kd.bos.form;

public enum MessageBoxResult {
    None, OK, Cancel, Yes, No;

    /** The number of the button. */
    public int getValue() {
        return ordinal();
    }
}
