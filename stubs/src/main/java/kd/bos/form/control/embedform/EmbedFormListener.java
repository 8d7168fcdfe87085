/* Stand-in for the platform: hears embedded forms being shown. */
package kd.bos.form.control.embedform;


public interface EmbedFormListener {
    default void beforeShowEmbedForm(BeforeShowEmbedFormEvent event) {
    }
}
