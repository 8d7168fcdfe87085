/* Stand-in for the platform: a code editor; the text the user types or a plug-in sets is recorded in the view. */
package kd.bos.form.control;

import kd.bos.mvc.base.BaseView;

public class CodeEdit extends Control {
    public void setText(String text) {
        state("text", text);
    }

    public String getText() {
        return (String) ((BaseView) getView()).state(getKey()).get("text");
    }
}
