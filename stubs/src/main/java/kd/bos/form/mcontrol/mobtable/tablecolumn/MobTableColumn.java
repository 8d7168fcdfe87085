/* Stand-in for the platform: a column of a mobile table: its key, caption and the bound entity field. */
package kd.bos.form.mcontrol.mobtable.tablecolumn;

import kd.bos.dataentity.entity.LocaleString;

public class MobTableColumn {
    private final String fieldKey;
    private final String mobTableField;
    private final LocaleString caption;

    public MobTableColumn(String fieldKey, String mobTableField, String caption) {
        this.fieldKey = fieldKey;
        this.mobTableField = mobTableField;
        this.caption = new LocaleString(caption);
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getMobTableField() {
        return mobTableField;
    }

    public LocaleString getCaption() {
        return caption;
    }
}
