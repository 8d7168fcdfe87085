/**
 * 档案版本的薪酬体系是否包含定调薪项目
 */
package kd.sdk.swc.hcdm.common.dto.standarditem;

public class StandardItemExistResult {
    /**
     * Echoes both input ids so a caller can pair each result with its StandardItemExistParam
     * without relying on list order.
     */
    private final Long adjFileVId;
    private final Long standardItemId;
    private final boolean stdScmExist;

    /**
     * All three values are fixed at construction, and the class has no setters.
     */
    public StandardItemExistResult(Long adjFileVId, Long standardItemId, boolean stdScmExist) {
        this.adjFileVId = adjFileVId;
        this.standardItemId = standardItemId;
        this.stdScmExist = stdScmExist;
    }

    public Long getAdjFileVId() {
        return adjFileVId;
    }

    public Long getStandardItemId() {
        return standardItemId;
    }

    public boolean isStdScmExist() {
        return stdScmExist;
    }
}
