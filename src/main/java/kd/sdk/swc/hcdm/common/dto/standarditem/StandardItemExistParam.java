/**
 * 校验档案版本的薪酬体系是否包含定调薪项目的参数
 */
package kd.sdk.swc.hcdm.common.dto.standarditem;

public class StandardItemExistParam {
    /**
     * A file version id, which together with standardItemId forms one check.
     */
    private final Long adjFileVId;
    private final Long standardItemId;

    /**
     * Both ids are fixed here with no null checks, and the class has no setters.
     */
    public StandardItemExistParam(Long adjFileVId, Long standardItemId) {
        this.adjFileVId = adjFileVId;
        this.standardItemId = standardItemId;
    }

    public Long getAdjFileVId() {
        return adjFileVId;
    }

    public Long getStandardItemId() {
        return standardItemId;
    }
}
