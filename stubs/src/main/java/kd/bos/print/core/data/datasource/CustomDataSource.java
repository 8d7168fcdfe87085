/* Stand-in for the platform: the custom data source of a print template: form and primary key. */
package kd.bos.print.core.data.datasource;

public class CustomDataSource {
    private final String formId;
    private final Object pkId;

    public CustomDataSource(String formId, Object pkId) {
        this.formId = formId;
        this.pkId = pkId;
    }

    public String getFormId() {
        return formId;
    }

    public Object getPkId() {
        return pkId;
    }
}
