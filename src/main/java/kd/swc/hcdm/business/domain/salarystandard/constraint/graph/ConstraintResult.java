/*
 * Carries the outcome of a constraint check on a contrast property's values as one immutable
 * filter on the selectable values, where null means the values are not constrained.
 */
package kd.swc.hcdm.business.domain.salarystandard.constraint.graph;

import kd.bos.orm.query.QFilter;

/**
 * 对照属性取值的约束结果：可选取值的过滤条件（无约束为 null）
 */
public class ConstraintResult {
    private final QFilter constraintFilter;

    public ConstraintResult(QFilter constraintFilter) {
        this.constraintFilter = constraintFilter;
    }

    public QFilter getConstraintFilter() {
        return constraintFilter;
    }
}
