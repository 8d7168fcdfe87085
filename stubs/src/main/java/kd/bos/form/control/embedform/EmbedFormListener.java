/* Stand-in for the platform: a plug-in that hears before an embedded form is shown. */
package kd.bos.form.control.embedform;

public interface EmbedFormListener {
    void beforeShowEmbedForm(BeforeShowEmbedFormEvent event);
}
