/*
 * Export hook that removes every query filter on the enable property before referenced base data
 * is looked up, so disabled records still resolve.
 */
package kd.swc.hcdm.business.domain.decadj.expt;

import kd.hr.expt.common.plugin.BeforeQueryRefBdEventArgs;

/**
 * 定调薪数据导出通用处理
 */
public final class DecAdjCommonExportHelper {
    private DecAdjCommonExportHelper() {
    }

    /**
     * 引用的基础资料按 id 取名称：已禁用的资料仍被历史记录引用，去掉默认的启用状态过滤
     */
    public static void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
        args.getQFilters().removeIf(f -> f != null && "enable".equals(f.getProperty()));
    }
}
