/* Stand-in for the platform: hears embedded forms being shown. */
package kd.bos.form.control.embedform;


public interface EmbedFormListener {
    default void beforeShowEmbedForm(BeforeShowEmbedFormEvent event) {
    }
/* Stand-in for the platform: a plug-in that hears before an embedded form is shown. */
package kd.bos.form.control.embedform;

public interface EmbedFormListener {
    void beforeShowEmbedForm(BeforeShowEmbedFormEvent event);
}
