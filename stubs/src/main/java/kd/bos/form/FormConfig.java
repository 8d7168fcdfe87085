/* Stand-in for the platform: a form's configuration: its plug-ins in order. */
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.plugin.Plugin;

public class FormConfig {
    private List<Plugin> plugins = new ArrayList<>();
    private String caption;
    private String entityTypeId;
    private String modelType = "";

    public List<Plugin> getPlugins() {
        return plugins;
    }

    private String formId;

    public void setFormId(String formId) {
        this.formId = formId;
    }

    /** The form's name from its metadata. */
    public kd.bos.dataentity.entity.LocaleString getCaption() {
        return new kd.bos.dataentity.entity.LocaleString(kd.bos.standin.Meta.raw(formId).getString("name"));
    }

    /** How the form opens to show a record: the metadata's "viewShowType", a modal by default. */
    public ShowType getViewShowType() {
        String type = kd.bos.standin.Meta.raw(formId).getString("viewShowType");
        return type == null ? ShowType.Modal : ShowType.valueOf(type);
    public void setPlugins(List<Plugin> plugins) {
        this.plugins = plugins;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    /** The form's model type from the metadata ("modelType", such as "mobileform"). */
    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }
}
