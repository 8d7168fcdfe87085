/* Stand-in for the platform: a label; its text is recorded in the view. */
package kd.bos.form.control;

public class Label extends Control {
    public void setText(String text) {
        state("text", text);
    }
}
