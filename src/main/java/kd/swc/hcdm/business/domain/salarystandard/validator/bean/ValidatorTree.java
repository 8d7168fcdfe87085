/*
 * Ordered list of validation functions, run by the adapter in the order they were added.
 */
package kd.swc.hcdm.business.domain.salarystandard.validator.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStandardEntryData;

/**
 * 校验树：按顺序执行的校验项
 */
public class ValidatorTree {
    private final List<Function<SalaryStandardEntryData, ValidateResult>> nodes = new ArrayList<>();

    /**
     * Returns this, so calls can be chained.
     */
    public ValidatorTree add(Function<SalaryStandardEntryData, ValidateResult> node) {
        nodes.add(node);
        return this;
    }

    public List<Function<SalaryStandardEntryData, ValidateResult>> getNodes() {
        return nodes;
    }
}
