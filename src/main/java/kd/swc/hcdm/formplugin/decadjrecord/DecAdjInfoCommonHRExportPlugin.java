/*
 * Supplies the pay adjustment record export hooks. Reference-data queries go unchanged to
 * DecAdjCommonExportHelper. Header creation first runs the interface's default behaviour, then has
 * DecAdjRecordImportHelper add header indexes for the adminorg field.
 */
package kd.swc.hcdm.formplugin.decadjrecord;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import kd.hr.expt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.expt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.swc.hcdm.business.domain.decadj.expt.DecAdjCommonExportHelper;
import kd.swc.hcdm.business.domain.decadjrecord.adjfile.DecAdjRecordImportHelper;
import kd.swc.hcdm.common.constants.DecAdjRecordConstants;

/**
 * 描述：薪酬调整档案导入导出通用
 */
public class DecAdjInfoCommonHRExportPlugin implements HRExportPlugin, DecAdjRecordConstants {

    @Override
    public void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
        DecAdjCommonExportHelper.beforeQueryRefBd(args);
    }

    @Override
    public void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
        HRExportPlugin.super.beforeCreateHeaderColumn(args);
        // Only adminorg is passed, and the immutable set cannot be changed by the helper.
        Set<String> fileNumberSet = ImmutableSet.of("adminorg");
        DecAdjRecordImportHelper.addExportHeaderIndex(args, fileNumberSet);
    }
}
