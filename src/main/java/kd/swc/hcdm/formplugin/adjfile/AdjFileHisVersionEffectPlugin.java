/*
 * Hooks into the history-version effect task and acts only after the effect transaction has ended;
 * the three earlier hooks are left empty. After the transaction it gathers the id of every
 * business object carried by the task parameter. It then hands the whole batch to
 * AdjFileCertCommonHelper.calPersonCertByFileId in one call, logging before and after.
 */
package kd.swc.hcdm.formplugin.adjfile;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.history.task.IHisVersionEffectPlugin;
import kd.hr.hbp.common.model.history.task.HisEffectAfterDoEffectArgs;
import kd.hr.hbp.common.model.history.task.HisEffectAfterTransactionArgs;
import kd.hr.hbp.common.model.history.task.HisEffectBeforeDoEffectArgs;
import kd.hr.hbp.common.model.history.task.HisEffectBeforeTransactionArgs;
import kd.hr.hbp.common.model.history.task.HisVersionEffectTaskParam;
import kd.swc.hcdm.business.domain.salaryadjfile.AdjFileCertCommonHelper;

/**
 * @description 薪酬调整档案生效插件
 */
public class AdjFileHisVersionEffectPlugin implements IHisVersionEffectPlugin {

    private static final Log LOGGER = LogFactory.getLog(AdjFileHisVersionEffectPlugin.class);

    /**
     * 生效事务开始前的处理
     */
    @Override
    public void beforeTransaction(HisEffectBeforeTransactionArgs args) {

    }

    /**
     * 业务库(国部/国内)标准生效处理前的处理
     */
    @Override
    public void beforeDoEffect(HisEffectBeforeDoEffectArgs args) {

    }

    /**
     * 业务库(国部/国内)标准生效处理后的处理
     */
    @Override
    public void afterDoEffect(HisEffectAfterDoEffectArgs args) {

    }

    /**
     * 生效事务结束后的处理
     */
    @Override
    public void afterTransaction(HisEffectAfterTransactionArgs args) {
        // A missing parameter or an empty business object list ends the hook before anything is
        // logged or recalculated.
        HisVersionEffectTaskParam param = args.getTaskParam();
        if (param == null || CollectionUtils.isEmpty(param.getBoDataList())) {
            return;
        }
        LOGGER.info("... AdjFileHisVersionEffectPlugin#calPersonCertByFileId execute begin ...");
        // Ids are read as Long from each object's id field and keep the task's order; duplicates
        // are not removed.
        List<Long> boIdList = param.getBoDataList().stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(param.getBoDataList())) {
            AdjFileCertCommonHelper.calPersonCertByFileId(boIdList);
        }
        LOGGER.info("... AdjFileHisVersionEffectPlugin#calPersonCertByFileId execute finish ...");
    }
}
