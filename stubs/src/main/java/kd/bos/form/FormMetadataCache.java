/* Stand-in for the platform: form configurations from the metadata shipped in src/main/resources/metadata. */
package kd.bos.form;

public class FormMetadataCache {
    public static FormConfig getFormConfig(String formId) {
        FormConfig config = new FormConfig();
        config.setFormId(formId);
/* Stand-in for the platform: form configurations read from the metadata ("form": plugins, caption, modelType). */
package kd.bos.form;


import com.alibaba.fastjson.JSONObject;

import kd.bos.standin.Meta;

public class FormMetadataCache {
    public static FormConfig getFormConfig(String formId) {
        JSONObject form = Meta.form(formId, "form");
        FormConfig config = new FormConfig();
        for (String name : Meta.plugins(formId, "form")) {
            config.getPlugins().add(new kd.bos.entity.plugin.Plugin(name));
        }
        config.setCaption(form.getString("caption"));
        config.setModelType(form.containsKey("modelType") ? form.getString("modelType") : "");
        config.setEntityTypeId(Meta.entityOf(formId));
        return config;
    }
}
