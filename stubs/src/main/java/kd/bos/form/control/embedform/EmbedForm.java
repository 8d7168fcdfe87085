/* Stand-in for the platform: a control that embeds another form, declared in the form metadata as
 * {"type": "embedform", "form": <form id>, "name": <caption>, "model": <model type>, "join": <join field>}. */
package kd.bos.form.control.embedform;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class EmbedForm extends Control {
    private JSONObject spec = new JSONObject();

    public void setSpec(JSONObject spec) {
        this.spec = spec;
    }

    public String getRefFormNumber() {
        return spec.getString("form");
    }

    public String getRefModelType() {
        return spec.getString("model");
    }

    public String getJoinRightField() {
        return spec.getString("join");
    }

    public LocaleString getName() {
        return new LocaleString(spec.getString("name"));
    }

    /** Shows the embedded form again: its page (when the metadata names its form) opens anew in the parent's view. */
    public void showForm() {
        kd.bos.form.FormShowParameter p = new kd.bos.form.FormShowParameter();
        p.setFormId(getRefFormNumber());
        if (p.getFormId() != null) {
            ((kd.bos.mvc.base.BaseView) getView()).embed(p);
        }
        state("shown", p.getPageId());
    }
}
