/* Stand-in for the platform: the arguments of a history-version effect hook. */
package kd.hr.hbp.common.model.history.task;

public class HisEffectBeforeDoEffectArgs {
    private final HisVersionEffectTaskParam taskParam;

    public HisEffectBeforeDoEffectArgs(HisVersionEffectTaskParam taskParam) {
        this.taskParam = taskParam;
    }

    public HisVersionEffectTaskParam getTaskParam() {
        return taskParam;
    }
}
