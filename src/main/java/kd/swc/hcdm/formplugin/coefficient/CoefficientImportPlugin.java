/*
 * Import plugin hook that narrows base data lookup during import: when the dimension value is
 * resolved against haos_adminorghrf7, an extra condition on otclassify is added to the lookup
 * filters.
 */
package kd.swc.hcdm.formplugin.coefficient;

import java.util.Arrays;

import kd.bos.orm.query.QFilter;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeLoadEntityEventArgs;
import kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;

/**
 * 薪酬标准系数导入插件
 */
public class CoefficientImportPlugin implements HRImportPlugin {

    @Override
    public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
        HRImportPlugin.super.beforeInitValidator(args);
    }

    @Override
    public void beforeLoadEntity(BeforeLoadEntityEventArgs args) {
        HRImportPlugin.super.beforeLoadEntity(args);
    }

    @Override
    public void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
        HRImportPlugin.super.beforeQueryRefBd(args);
        String fieldId = args.getFieldId();
        String baseDataName = args.getBaseDataName();
        if ("dimvalue".equalsIgnoreCase(fieldId) && "haos_adminorghrf7".equalsIgnoreCase(baseDataName)){
            QFilter[] filters = args.getFilters();
            QFilter[] result;
            // With no filters yet a one-slot array is made; otherwise the array is copied one
            // longer, for example 2 filters become 3 with the new one at index 2, so existing
            // filters are kept.
            if (filters == null) {
                result = new QFilter[1];
            } else {
                result = Arrays.copyOf(filters, filters.length + 1);
            }
            result[result.length - 1] = new QFilter("otclassify", "=", 1010L);
            args.setFilters(result);
        }
    }
}
