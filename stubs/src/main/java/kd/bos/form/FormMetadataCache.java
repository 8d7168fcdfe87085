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
        config.setCaption(new kd.bos.dataentity.entity.LocaleString(form.getString("caption")));
        config.setViewShowType(form.containsKey("viewShowType") ? ShowType.valueOf(form.getString("viewShowType")) : ShowType.Modal);
        config.setModelType(form.containsKey("modelType") ? form.getString("modelType") : "");
        config.setEntityTypeId(Meta.entityOf(formId));
        return config;
    }
}
