/* Stand-in for the platform: the kinds of a confirm box. */
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete
}
