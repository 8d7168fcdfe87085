/*
 * Prunes standard table data entities whose item or grade is absent from the given lists, or whose
 * real rank is absent from the rank list.
 */
package kd.swc.hcdm.business.domain.salarystandard.helper;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryGradeEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryRankEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStdDataEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStdItemEntity;

/**
 * 标准表数据的整理
 */
public final class SalaryStdDataHelper {

    /**
     * Holds static helpers only.
     */
    private SalaryStdDataHelper() {
    }

    /** Drops the data whose item, grade or rank is no longer in the table. */
    public static void removeErrorData(List<SalaryStdDataEntity> datas, List<SalaryStdItemEntity> items,
        List<SalaryGradeEntity> grades, List<SalaryRankEntity> ranks) {
        // The ids go into sets, so each data entity is checked with hash lookups instead of list
        // scans.
        Set<Long> itemIds = items.stream().map(SalaryStdItemEntity::getSalaryItemId).collect(Collectors.toSet());
        Set<Long> gradeIds = grades.stream().map(SalaryGradeEntity::getGradeId).collect(Collectors.toSet());
        Set<Long> rankIds = ranks.stream().map(SalaryRankEntity::getRankId).collect(Collectors.toSet());
        // Data with a null or 0 rank id needs only its item and grade present. For example, a data
        // entity with rank 9 is dropped when no rank entity has id 9.
        datas.removeIf(d -> !itemIds.contains(d.getItemId()) || !gradeIds.contains(d.getGradeId())
            || d.getRankId() != null && d.getRankId() != 0 && !rankIds.contains(d.getRankId()));
    }
}
