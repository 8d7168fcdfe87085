/* Stand-in for the platform: form configurations from the metadata shipped in src/main/resources/metadata. */
package kd.bos.form;

public class FormMetadataCache {
    public static FormConfig getFormConfig(String formId) {
        FormConfig config = new FormConfig();
        config.setFormId(formId);
        return config;
    }
}
