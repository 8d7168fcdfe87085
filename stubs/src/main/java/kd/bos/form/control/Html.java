/* Stand-in for the platform: an HTML control (mobile); its content is recorded in the view. */
package kd.bos.form.control;

public class Html extends Control {
    public void setConent(String content) {
        state("text", content);
    }
}
