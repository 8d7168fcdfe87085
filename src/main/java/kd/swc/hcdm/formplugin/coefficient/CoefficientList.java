/*
 * List plugin for standard coefficients. When the import operation starts, it builds the base data
 * filter for coefficient tables under the current organisation, serializes it, and stores it in an
 * app cache keyed by org ID plus user ID. CoefficientBatchImportPlugin reads that entry back
 * during beforeSave.
 */
package kd.swc.hcdm.formplugin.coefficient;

import kd.bos.context.RequestContext;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IBaseDataService;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * 薪酬标准系数
 */
public final class CoefficientList extends SWCDataBaseList {

    /**
     * 薪酬标准系数缓存key
     */
    private static final String COEFFICIENT_CACHE_KEY = "hcdm_coefficient_appcache";
    /**
     * 操作标识 导入
     */
    private static final String OP_IMPORTDATA = "importdata";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (SWCStringUtils.equals(operateKey, OP_IMPORTDATA)) {
            long orgID = RequestContext.get().getOrgId();
            IBaseDataService baseDataService = getModel().getService(IBaseDataService.class);
            // The filter is serialized because the cache holds it across requests; the import side
            // rebuilds it with QFilter.fromSerializedString.
            QFilter orgFilter = baseDataService.getBaseDataFilter("hcdm_coefficienttab", orgID);
            String serializedString = orgFilter.toSerializedString();
            putFilter(serializedString);
        }
    }
    /**
     * Later calls for the same org and user overwrite the earlier entry, so the most recent import
     * start wins.
     */
    public static void putFilter(Object obj) {
        // 获取当前组织ID
        long orgID = RequestContext.get().getOrgId();
        String userId = RequestContext.get().getUserId();
        String key = String.valueOf(orgID) + userId;
        getCache().put(key, obj);
    }

    /**
     * 缓存 key = 组织ID+用户ID
     */
    private static ISWCAppCache getCache() {
        return SWCAppCache.get(COEFFICIENT_CACHE_KEY);
    }
}
