/* Stand-in for the platform: the arguments of a history-version effect hook. */
package kd.hr.hbp.common.model.history.task;

public class HisEffectAfterDoEffectArgs {
    private final HisVersionEffectTaskParam taskParam;

    public HisEffectAfterDoEffectArgs(HisVersionEffectTaskParam taskParam) {
        this.taskParam = taskParam;
    }

    public HisVersionEffectTaskParam getTaskParam() {
        return taskParam;
    }
}
