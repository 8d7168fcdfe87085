/* Stand-in for the platform: a hook of the history-version effect task, called around the effect of versions. */
package kd.hr.hbp.business.service.history.task;

import kd.hr.hbp.common.model.history.task.HisEffectAfterDoEffectArgs;
import kd.hr.hbp.common.model.history.task.HisEffectAfterTransactionArgs;
import kd.hr.hbp.common.model.history.task.HisEffectBeforeDoEffectArgs;
import kd.hr.hbp.common.model.history.task.HisEffectBeforeTransactionArgs;

public interface IHisVersionEffectPlugin {
    void beforeTransaction(HisEffectBeforeTransactionArgs args);

    void beforeDoEffect(HisEffectBeforeDoEffectArgs args);

    void afterDoEffect(HisEffectAfterDoEffectArgs args);

    void afterTransaction(HisEffectAfterTransactionArgs args);
}
