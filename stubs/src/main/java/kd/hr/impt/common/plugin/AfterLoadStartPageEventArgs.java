/* Stand-in for the platform: the import's start page has loaded: the target form, serial mode and extra parameters. */
package kd.hr.impt.common.plugin;

/**
 * Holds the start page's id, its target form, serial flag and extra parameters, which plug-ins may
 * change.
 */
public class AfterLoadStartPageEventArgs extends HRImportEventArgs {
    private String pageId;
    private String formId;
    private boolean serialModel;
    private String extParams;

    public AfterLoadStartPageEventArgs(String pageId, String formId) {
        this.pageId = pageId;
        this.formId = formId;
    }

    public String getPageId() {
        return pageId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public boolean isSerialModel() {
        return serialModel;
    }

    public void setSerialModel(boolean serialModel) {
        this.serialModel = serialModel;
    }

    public String getExtParams() {
        return extParams;
    }

    public void setExtParams(String extParams) {
        this.extParams = extParams;
    }
}
