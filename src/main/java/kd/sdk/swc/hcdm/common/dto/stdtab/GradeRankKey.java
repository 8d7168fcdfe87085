/*
 * Pairs a grade with a rank, both fixed at construction. The class defines no equals or hashCode,
 * so two keys are equal only when they are the same object.
 */
package kd.sdk.swc.hcdm.common.dto.stdtab;

/**
 * 薪等与薪档的组合（无薪档时薪档为空）
 */
public class GradeRankKey {
    private final SalaryGradeEntity gradeEntity;
    private final SalaryRankEntity rankEntity;

    public GradeRankKey(SalaryGradeEntity gradeEntity, SalaryRankEntity rankEntity) {
        this.gradeEntity = gradeEntity;
        this.rankEntity = rankEntity;
    }

    public SalaryGradeEntity getGradeEntity() {
        return gradeEntity;
    }

    public SalaryRankEntity getRankEntity() {
        return rankEntity;
    }
}
