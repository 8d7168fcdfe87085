/*
 * Runs the functions of a ValidatorTree in order over the data of a ValidateContext. It appends
 * one ValidateResult per function to the context's result list. Callers build the adapter, call
 * validate, and then read the results from getValidateContext. Each call to validate appends a
 * fresh set of results.
 */
package kd.swc.hcdm.business.domain.salarystandard.validator;

import java.util.function.Function;

import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStandardEntryData;
import kd.swc.hcdm.business.domain.salarystandard.validator.bean.ValidateContext;
import kd.swc.hcdm.business.domain.salarystandard.validator.bean.ValidateResult;
import kd.swc.hcdm.business.domain.salarystandard.validator.bean.ValidatorTree;

/**
 * 执行校验树，结果记入校验上下文
 */
public final class ValidatorAdapter {
    private final ValidateContext<SalaryStandardEntryData> context;
    private final ValidatorTree tree;

    private ValidatorAdapter(ValidateContext<SalaryStandardEntryData> context, ValidatorTree tree) {
        this.context = context;
        this.tree = tree;
    }

    public static ValidatorAdapter build(ValidateContext<SalaryStandardEntryData> context, ValidatorTree tree) {
        return new ValidatorAdapter(context, tree);
    }

    public void validate() {
        // Every node receives the same data object, and the results keep the node order.
        for (Function<SalaryStandardEntryData, ValidateResult> node : tree.getNodes()) {
            context.getResults().add(node.apply(context.getData()));
        }
    }

    public ValidateContext<SalaryStandardEntryData> getValidateContext() {
        return context;
    }
}
