/*
 * Validates imported standard-table cell text in two passes: checkType only confirms that the
 * trimmed text parses as a BigDecimal, and checkVal then rejects negative values and values whose
 * integer or decimal digits exceed the field's limits.
 */
package kd.swc.hcdm.business.domain.salarystandard.converter;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.ErrorLevel;
import kd.swc.hsbp.business.imports.ValidateResults;

/**
 * 导入的标准表数值的检查：是否为数值，整数位、小数位是否在字段的精度内，是否不小于 0
 */
public class DecimalConverter {
    private final int precision;
    private final int scale;

    public DecimalConverter(int precision, int scale) {
        this.precision = precision;
        this.scale = scale;
    }

    public ValidateResults checkType(String text) {
        ValidateResults r = new ValidateResults(ErrorLevel.Error);
        try {
            new BigDecimal(text.trim());
        } catch (NumberFormatException e) {
            r.failed(ResManager.loadKDString("请填写数值。", "DecimalConverter_0", "swc-hcdm-business"));
        }
        return r;
    }

    public ValidateResults checkVal(String text) {
        ValidateResults r = new ValidateResults(ErrorLevel.Error);
        // This parse has no guard, so call checkVal only after checkType has passed; non-numeric
        // text throws NumberFormatException here.
        BigDecimal v = new BigDecimal(text.trim());
        if (v.signum() < 0) {
            r.failed(ResManager.loadKDString("不能小于0。", "DecimalConverter_1", "swc-hcdm-business"));
        } else if (v.precision() - v.scale() > precision - scale || Math.max(v.scale(), 0) > scale) {
            r.failed(ResManager.loadKDString("整数部分不能超过{0}位，小数部分不能超过{1}位。", "DecimalConverter_2", "swc-hcdm-business",
                precision - scale, scale));
        }
        return r;
    }
}
