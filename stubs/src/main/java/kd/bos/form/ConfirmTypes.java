/* Stand-in for the platform: the kinds of a confirm box. */
package kd.bos.form;


public enum ConfirmTypes {
    Default, Save, Delete
/* Stand-in for the platform: the kinds of confirm boxes. */
package kd.bos.form;

public enum ConfirmTypes {
    Default, Delete, Save, Wait
}
