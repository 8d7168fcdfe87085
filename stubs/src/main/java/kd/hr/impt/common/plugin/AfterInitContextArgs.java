/* Stand-in for the platform: the import's context is set up; plug-ins set custom parameters and how rows are stored. */
package kd.hr.impt.common.plugin;

public class AfterInitContextArgs extends HRImportEventArgs {
    private CustomInstoreParam customInstoreParam;
    private boolean enableSequenceInstore;

    public CustomInstoreParam getCustomInstoreParam() {
        return customInstoreParam;
    }

    public void setCustomInstoreParam(CustomInstoreParam customInstoreParam) {
        this.customInstoreParam = customInstoreParam;
    }

    public boolean isEnableSequenceInstore() {
        return enableSequenceInstore;
    }

    public void setEnableSequenceInstore(boolean enableSequenceInstore) {
        this.enableSequenceInstore = enableSequenceInstore;
    }

    private boolean disableAutoGenCodeRule;

    public boolean isDisableAutoGenCodeRule() {
        return disableAutoGenCodeRule;
    }

    /** Turns off the numbering of new rows by the code rule (rows keep the number of the file). */
    public void setDisableAutoGenCodeRule(boolean disableAutoGenCodeRule) {
        this.disableAutoGenCodeRule = disableAutoGenCodeRule;
    }
}
