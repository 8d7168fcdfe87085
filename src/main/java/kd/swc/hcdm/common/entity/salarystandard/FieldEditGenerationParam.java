/*
 * Immutable holder passed to code that builds a dynamic field editor. The field key, the entry key
 * and the form view are fixed at construction and are only read back through getters.
 */
package kd.swc.hcdm.common.entity.salarystandard;

import kd.bos.form.IFormView;

/**
 * 生成动态字段编辑器的参数：字段标识、所在分录（或表单）与视图
 */
public class FieldEditGenerationParam {
    private final String key;
    private final String entryKey;
    private final IFormView view;

    public FieldEditGenerationParam(String key, String entryKey, IFormView view) {
        this.key = key;
        this.entryKey = entryKey;
        this.view = view;
    }

    public String getKey() {
        return key;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public IFormView getView() {
        return view;
    }
}
