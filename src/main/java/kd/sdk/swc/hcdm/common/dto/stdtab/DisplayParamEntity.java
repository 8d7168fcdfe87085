/*
 * Display settings of a standard table, held as four int codes. The setters accept any int without
 * validation.
 */
package kd.sdk.swc.hcdm.common.dto.stdtab;

/**
 * 标准表的显示参数：薪档、薪等排序、仅显示薪点数、薪等显示方式；-1 表示不显示
 */
public class DisplayParamEntity {
    /**
     * Field initializers give a new instance rank sort -1, grade sort 1, only-salary-count -1 and
     * grade style 1. Unset rank sorting and the salary-count-only option therefore start at -1,
     * while the two grade settings start at 1.
     */
    private int displaySalaryRankSort = -1;
    private int displaySalaryGradeSort = 1;
    private int displayOnlySalaryCount = -1;
    private int displayGradeStyle = 1;

    public int getDisplaySalaryRankSort() {
        return displaySalaryRankSort;
    }

    public void setDisplaySalaryRankSort(int displaySalaryRankSort) {
        this.displaySalaryRankSort = displaySalaryRankSort;
    }

    public int getDisplaySalaryGradeSort() {
        return displaySalaryGradeSort;
    }

    public void setDisplaySalaryGradeSort(int displaySalaryGradeSort) {
        this.displaySalaryGradeSort = displaySalaryGradeSort;
    }

    public int getDisplayOnlySalaryCount() {
        return displayOnlySalaryCount;
    }

    public void setDisplayOnlySalaryCount(int displayOnlySalaryCount) {
        this.displayOnlySalaryCount = displayOnlySalaryCount;
    }

    public int getDisplayGradeStyle() {
        return displayGradeStyle;
    }

    public void setDisplayGradeStyle(int displayGradeStyle) {
        this.displayGradeStyle = displayGradeStyle;
    }
}
