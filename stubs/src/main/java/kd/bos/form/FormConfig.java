/* Stand-in for the platform: a form's configuration from its metadata: plug-ins, caption, entity, model type. */
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;


public class FormConfig {
    private String modelType = "";
    private List<String> plugins = new ArrayList<>();
    private String caption;
    private String entityTypeId;

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public List<String> getPlugins() {
        return plugins;
    }

    public void setPlugins(List<String> plugins) {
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
}
