/*
 * Immutable record of one contrast property's failed check: its config id, the primary keys of the
 * values that did not match, and the names of the nodes they are tied to. The lists are stored as
 * given, without copies.
 */
package kd.swc.hcdm.business.domain.salarystandard.constraint;

import java.util.List;

/**
 * 对照数据约束检查的结果：对照属性、不符合约束的取值与其约束来源的名称
 */
public class ConstraintValidateResult {
    private final Long propConfigId;
    private final List<Object> notMatchPkIds;
    private final List<String> relationNodeName;

    public ConstraintValidateResult(Long propConfigId, List<Object> notMatchPkIds, List<String> relationNodeName) {
        this.propConfigId = propConfigId;
        this.notMatchPkIds = notMatchPkIds;
        this.relationNodeName = relationNodeName;
    }

    public Long getPropConfigId() {
        return propConfigId;
    }

    public List<Object> getNotMatchPkIds() {
        return notMatchPkIds;
    }

    public List<String> getRelationNodeName() {
        return relationNodeName;
    }
}
