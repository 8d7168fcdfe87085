/*
 * Holds the stored string only. Nothing here parses it, so callers decode the JSON themselves.
 */
package kd.sdk.swc.hcdm.common.dto.stdtab;

/**
 * 薪等薪档序号映射，按库中字符串（JSON：grade/rank -> id -> 序号）保存
 */
public class GradeRankSeqMapEntity {
    private String dbValue;

    public String getDbValue() {
        return dbValue;
    }

    public void setDbValue(String dbValue) {
        this.dbValue = dbValue;
    }
}
