/* Stand-in for the platform: the ways a form is shown. */
package kd.bos.form;


public enum ShowType {
    Modal, MainNewTabPage, NonModal, InContainer
/* Stand-in for the platform: where a form opens. */
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, NewWindow, Floating, InContainer
}
