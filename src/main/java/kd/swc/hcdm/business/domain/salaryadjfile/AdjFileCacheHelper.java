/*
 * Reads, for the current user, the page id of the adjustment-file summary page from the
 * application cache.
 */
package kd.swc.hcdm.business.domain.salaryadjfile;

import kd.bos.context.RequestContext;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 定调薪档案页面缓存
 */
public final class AdjFileCacheHelper {

    private AdjFileCacheHelper() {
    }

    /**
     * 当前用户打开的档案汇总页面的pageId，没有时为null
     */
    public static String getSummaryPageCache() {
        // The key is "summarypage_" plus the current user id, so each user has a separate value.
        return SWCAppCache.get("hcdm_adjfile").get("summarypage_" + RequestContext.get().getCurrUserId(), String.class);
    }
}
