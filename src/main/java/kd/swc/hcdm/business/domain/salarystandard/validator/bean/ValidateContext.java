/*
 * Holds one data object under validation together with the results that the validators append to
 * it.
 */
package kd.swc.hcdm.business.domain.salarystandard.validator.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 校验上下文：被校验的数据与各校验项的结果
 */
public class ValidateContext<T> {
    private final T data;
    /**
     * The list is mutable and starts empty.
     */
    private final List<ValidateResult> results = new ArrayList<>();

    public ValidateContext(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }

    public List<ValidateResult> getResults() {
        return results;
    }
}
