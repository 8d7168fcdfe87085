/*
 * All three values are set once in the constructor with no null checks and are only read
 * afterwards. The Date object stays shared with the caller.
 */
package kd.sdk.swc.hcdm.common.dto.adjfile;

import java.util.Date;

/**
 * 按生效日期匹配档案版本的参数：档案、定调薪项目、生效日期
 */
public class AdjFileMatchParam {
    private final Long adjFileId;
    private final Long standardItemId;
    private final Date bsed;

    public AdjFileMatchParam(Long adjFileId, Long standardItemId, Date bsed) {
        this.adjFileId = adjFileId;
        this.standardItemId = standardItemId;
        this.bsed = bsed;
    }

    public Long getAdjFileId() {
        return adjFileId;
    }

    public Long getStandardItemId() {
        return standardItemId;
    }

    public Date getBsed() {
        return bsed;
    }
}
