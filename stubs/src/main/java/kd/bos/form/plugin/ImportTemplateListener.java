/* Stand-in for the platform: hears the writing of an import template. */
package kd.bos.form.plugin;

public interface ImportTemplateListener {
    default void beforeSetBaseData(BeforeDownloadImportTemplateEvent evt) {
    }
}
