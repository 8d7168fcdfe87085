/*
 * Wraps a single DynamicObject fixed at construction, so callers must null-check getAdjfileVersion
 * before reading fields from it.
 */
package kd.sdk.swc.hcdm.common.dto.adjfile;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 档案版本匹配结果：生效日期下的档案版本（没有时为空）
 */
public class AdjfileMatchResult {
    private final DynamicObject adjfileVersion;

    public AdjfileMatchResult(DynamicObject adjfileVersion) {
        this.adjfileVersion = adjfileVersion;
    }

    public DynamicObject getAdjfileVersion() {
        return adjfileVersion;
    }
}
