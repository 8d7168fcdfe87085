/*
 * Mutable carrier for what a constraint calculation removes: contrast rows that each list only the
 * values to drop, the keys to drop per property config id in a LinkedHashMap that keeps insertion
 * order, and the properties involved. Fields start as empty collections, so callers can add to
 * them directly.
 */
package kd.swc.hcdm.business.domain.salarystandard.constraint;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.sdk.swc.hcdm.common.dto.stdtab.ContrastPropEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.ContrastRowDataEntity;

/**
 * 约束计算的结果：要删除的对照数据（每行要删除的取值）、各对照属性要删除的取值 id 与涉及的对照属性
 */
public class DeleteResult {
    private List<ContrastRowDataEntity> contrastData = new ArrayList<>();
    private Map<Long, Set<Object>> contrastPropDelPkIds = new LinkedHashMap<>();
    private List<ContrastPropEntity> props = new ArrayList<>();

    public List<ContrastRowDataEntity> getContrastData() {
        return contrastData;
    }

    /**
     * Replaces the list outright; a null given here is what the getter then returns.
     */
    public void setContrastData(List<ContrastRowDataEntity> contrastData) {
        this.contrastData = contrastData;
    }

    public Map<Long, Set<Object>> getContrastPropDelPkIds() {
        return contrastPropDelPkIds;
    }

    public void setContrastPropDelPkIds(Map<Long, Set<Object>> contrastPropDelPkIds) {
        this.contrastPropDelPkIds = contrastPropDelPkIds;
    }

    public List<ContrastPropEntity> getProps() {
        return props;
    }

    public void setProps(List<ContrastPropEntity> props) {
        this.props = props;
    }
}
