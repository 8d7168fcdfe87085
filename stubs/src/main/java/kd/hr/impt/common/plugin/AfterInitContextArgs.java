/* Stand-in for the platform: the import's context just set up; a plug-in may turn off the numbering of new rows. */
package kd.hr.impt.common.plugin;

public class AfterInitContextArgs {
    private boolean disableAutoGenCodeRule;

    public boolean isDisableAutoGenCodeRule() {
        return disableAutoGenCodeRule;
    }

    public void setDisableAutoGenCodeRule(boolean disableAutoGenCodeRule) {
        this.disableAutoGenCodeRule = disableAutoGenCodeRule;
    }
}
