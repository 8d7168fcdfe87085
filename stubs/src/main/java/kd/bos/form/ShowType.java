/* Stand-in for the platform: how a form is shown. */
package kd.bos.form;

public enum ShowType {
    Modal, NonModal, MainNewTabPage, InCurrentForm, Floating
/* Stand-in for the platform: where a form opens. */
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, NewWindow, Floating, InContainer
}
