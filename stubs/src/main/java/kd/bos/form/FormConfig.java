/* Stand-in for the platform: a form's configuration: its plug-ins in order. */
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.plugin.Plugin;

public class FormConfig {
    private List<Plugin> plugins = new ArrayList<>();
    private kd.bos.dataentity.entity.LocaleString caption;
    private String entityTypeId;
    private String modelType = "";

    public List<Plugin> getPlugins() {
        return plugins;
    }

    public void setPlugins(List<Plugin> plugins) {
        this.plugins = plugins;
    }

    public kd.bos.dataentity.entity.LocaleString getCaption() {
        return caption;
    }

    public void setCaption(kd.bos.dataentity.entity.LocaleString caption) {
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

    private ShowType viewShowType = ShowType.Modal;

    /** How the form opens to show a record (the metadata's form.viewShowType, a modal by default). */
    public ShowType getViewShowType() {
        return viewShowType;
    }

    public void setViewShowType(ShowType viewShowType) {
        this.viewShowType = viewShowType;
    }
}
