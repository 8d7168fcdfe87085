/*
 * Export plugin for adjustment files that narrows the reference data the export looks up and adds
 * header indexing through DecAdjRecordImportHelper. Each filter is appended to the filters already
 * supplied, so existing conditions stay in force.
 */
package kd.swc.hcdm.formplugin.adjfile;

import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.Set;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.expt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.expt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.swc.hcdm.business.domain.decadjrecord.adjfile.DecAdjRecordImportHelper;

public class SalaryAdjFileExportPlugin extends AbstractFormPlugin implements HRExportPlugin {

    @Override
    public void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
        HRExportPlugin.super.beforeQueryRefBd(args);
        QFilter[] filters = args.getFilters();
        if ("empposorgrel".equalsIgnoreCase(args.getFieldId())) {
            // 员工不能选空缺
            QFilter[] qFilters = Arrays.copyOf(filters, filters.length + 1);
            // copyOf grew the array by one slot and kept the existing filters; the new last slot
            // gets the extra condition excluding posstatus 1020.
            qFilters[qFilters.length - 1] = new QFilter("posstatus", "!=", 1020L);
            args.setFilters(qFilters);
        }

        if ("empgroup".equalsIgnoreCase(args.getFieldId())) {
            // 人员不能选函数
            QFilter[] qFilters = Arrays.copyOf(filters, filters.length + 1);
            qFilters[qFilters.length - 1] = new QFilter("bussinessfield", "=", 107020L);
            args.setFilters(qFilters);
        }
    }


    /**
     * 生成导出表头的时候触发
     *
     * @param args 事件参数
     */
    @Override
    public void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
        HRExportPlugin.super.beforeCreateHeaderColumn(args);
        // Only the manageadminorg field key is handed to the helper for the export header.
        Set<String> fileNumberSet = ImmutableSet.of("manageadminorg");
        DecAdjRecordImportHelper.addExportHeaderIndex(args,fileNumberSet);
    }

}
