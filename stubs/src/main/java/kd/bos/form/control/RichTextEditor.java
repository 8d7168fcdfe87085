/* Stand-in for the platform: a rich text editor; its text is recorded in the view. */
package kd.bos.form.control;

import kd.bos.mvc.base.BaseView;


public class RichTextEditor extends Control {
    public void setText(String text) {
        state("text", text);
    }

    public String getText() {
        return (String) ((BaseView) getView()).state(getKey()).get("text");
    }
}
