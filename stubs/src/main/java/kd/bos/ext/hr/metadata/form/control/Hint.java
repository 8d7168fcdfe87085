/* Stand-in for the platform: a hint control with tabs; the content set per tab is recorded in the view. */
package kd.bos.ext.hr.metadata.form.control;

import kd.bos.form.control.Control;

public class Hint extends Control {
    public void setContent(Long tabId, String content) {
        state("content" + tabId, content);
    }
}
