/* Stand-in for the platform: the kinds of confirm boxes. */
package kd.bos.form;

public enum ConfirmTypes {
    Default, Delete, Save, Wait
}
