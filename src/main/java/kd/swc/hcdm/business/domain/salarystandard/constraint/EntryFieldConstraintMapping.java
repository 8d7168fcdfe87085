/*
 * Hands out the decimal converter for a table cell, one shared instance per seq and scale. Seq 0
 * uses the currency's amount precision and any other seq uses scale 2, with 13 integer digits on
 * top; the item and rank arguments are not read.
 */
package kd.swc.hcdm.business.domain.salarystandard.constraint;

import java.util.HashMap;
import java.util.Map;

import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryRankEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStandardBaseEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStdItemEntity;
import kd.swc.hcdm.business.domain.salarystandard.converter.DecimalConverter;

/**
 * 标准表单元格的取值约束：金额（seq 0）按币别精度、薪点（seq 1）按两位小数，整数不超过 13 位；同一约束只建一次
 */
public class EntryFieldConstraintMapping {
    private final Map<String, DecimalConverter> cache = new HashMap<>();

    public DecimalConverter getConstraintWithCache(SalaryStandardBaseEntity base, SalaryStdItemEntity item, SalaryRankEntity rank, int seq) {
        int scale = seq == 0 ? base.getCurrencyEntity().getAmtPrecision() : 2;
        // Key is seq_scale, e.g. seq 0 with currency precision 2 gives key "0_2" and
        // DecimalConverter(15, 2).
        return cache.computeIfAbsent(seq + "_" + scale, k -> new DecimalConverter(13 + scale, scale));
    }
}
