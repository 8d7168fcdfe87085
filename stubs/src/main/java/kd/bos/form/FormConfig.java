/* Stand-in for the platform: a form's configuration: its plug-ins in order. */
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.plugin.Plugin;

public class FormConfig {
    private final List<Plugin> plugins = new ArrayList<>();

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
    }
}
