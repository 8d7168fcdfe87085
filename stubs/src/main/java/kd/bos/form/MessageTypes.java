/* Stand-in for the platform: the kinds of message box. */
package kd.bos.form;

public enum MessageTypes {
    Default, Commit, Save
}
