/*
 * Customizes export of salary adjustment bill entries. When export is launched from an
 * hcdm_applybill view, the template list is narrowed by the attribution type stored in that bill's
 * page cache. Lookups of hsbs_salaryadjustrsn are sorted by number. The remaining hooks only call
 * the interface defaults.
 */
package kd.swc.hcdm.formplugin.applybill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hies.multientry.common.plugin.expt.AfterQueryRefBdEventArgs;
import kd.hrmp.hies.multientry.common.plugin.expt.BeforeQueryRefBdEventArgs;
import kd.hrmp.hies.multientry.common.plugin.expt.BeforeShowTemplateSelectListEventArgs;
import kd.hrmp.hies.multientry.common.plugin.expt.BeforeWriteDataEventArgs;
import kd.hrmp.hies.multientry.common.plugin.expt.HREntryExportPlugin;
import kd.sdk.swc.hcdm.common.enums.AdjAttributionTypeEnum;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description:申请单明细导出插件
 */
public class ApplyBillEntryExportPlugin implements HREntryExportPlugin {
    /**
     * 决策类型匹配前缀
     */
    private static final String DEC_TYPE_MATCH_PREFIX = "hcdm_applybilldecentry%";
    /**
     * 调整类型匹配前缀
     */
    private static final String ADJ_TYPE_MATCH_PREFIX = "hcdm_applybilladjentry%";

    /**
     * 在模板选择组件显示之前触发
     *
     * @param args
     */
    @Override
    public void beforeShowTemplateSelectList(BeforeShowTemplateSelectListEventArgs args) {
        // 父视图检查
        IFormView applyBillView = args.getFormView().getParentView();
        // Returns with no filter unless the export dialog's parent view is an hcdm_applybill form.
        if (applyBillView == null || !SWCStringUtils.equals(applyBillView.getEntityId(), "hcdm_applybill")) {
            // 不是薪酬调整单打开的
            return;
        }
        SWCPageCache pageCache = new SWCPageCache(applyBillView);
        // Reads the attribution type from the parent bill's page cache, not from its data model.
        String attributionType = (String) pageCache.get("attributionType", String.class);
        QFilter filter = null;
        // The prefixes end in '%', so "not like" removes every template whose number starts with
        // the other type's prefix. For an adjustment bill, a template numbered
        // hcdm_applybilldecentry_x is hidden, while hcdm_applybilladjentry_x stays.
        if (AdjAttributionTypeEnum.ADJATTRTYPE.getCode().equals(attributionType)) {
            // 调整
            filter = new QFilter("number", "not like", DEC_TYPE_MATCH_PREFIX);
        } else if (AdjAttributionTypeEnum.DECATTRTYPE.getCode().equals(attributionType)) {
            // 决策
            filter = new QFilter("number", "not like", ADJ_TYPE_MATCH_PREFIX);
        }
        // An attribution type matching neither code, including null, leaves the template list
        // unfiltered.
        if (filter == null) {
            return;
        }
        // The event may hold no list yet. One is created and written back with setqFilterList, so
        // the added filter is never lost.
        List<QFilter> filterList = args.getqFilterList();
        if (filterList == null) {
            filterList = new ArrayList<>(10);
        }
        filterList.add(filter);
        args.setqFilterList(filterList);
    }

    @Override
    public void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
        HREntryExportPlugin.super.beforeQueryRefBd(args);
        String entityId = args.getEntityId();
        // Only adjustment reason data gets an explicit sort order, by number.
        if (SWCStringUtils.equals(entityId, "hsbs_salaryadjustrsn")) {
            args.setOrderbys("number");
        }
    }

    @Override
    public void afterQueryRefBd(AfterQueryRefBdEventArgs args) {
        HREntryExportPlugin.super.afterQueryRefBd(args);
    }

    @Override
    public void beforeWriteData(BeforeWriteDataEventArgs args) {
        HREntryExportPlugin.super.beforeWriteData(args);
    }
}
