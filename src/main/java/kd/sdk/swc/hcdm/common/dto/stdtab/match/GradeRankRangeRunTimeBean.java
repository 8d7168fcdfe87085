/*
 * Keeps the grade count, the standard rank count and the list of start-end code ranges for one
 * contrast row. getRangeCodeString writes the ranges out in list order, so calling saveChange
 * first gives them in ascending start order.
 */
package kd.sdk.swc.hcdm.common.dto.stdtab.match;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import kd.sdk.swc.hcdm.common.dto.stdtab.GradeRankValue;

/**
 * 对照行的薪等薪档范围（对照汇总分录 graderankrange 的内容）：薪等数、标准薪档数与范围（编码 = 薪等序号 × 进位 + 薪档序号）
 */
public class GradeRankRangeRunTimeBean {
    private int gradeNum;
    private int rankNum;
    private List<GradeRankValue> rangeCodeArr = new ArrayList<>();

    public int getGradeNum() {
        return gradeNum;
    }

    public void setGradeNum(int gradeNum) {
        this.gradeNum = gradeNum;
    }

    public int getRankNum() {
        return rankNum;
    }

    public void setRankNum(int rankNum) {
        this.rankNum = rankNum;
    }

    public List<GradeRankValue> getRangeCodeArr() {
        return rangeCodeArr;
    }

    public void setRangeCodeArr(List<GradeRankValue> rangeCodeArr) {
        this.rangeCodeArr = rangeCodeArr;
    }

    /** The ranges as "start-end" codes joined by commas, e.g. "0-3,5-5". */
    public String getRangeCodeString() {
        // With an empty list the joiner yields an empty string, not null.
        StringJoiner s = new StringJoiner(",");
        rangeCodeArr.forEach(v -> s.add(v.getStart() + "-" + v.getEnd()));
        return s.toString();
    }

    /** Puts the ranges in code order. */
    public void saveChange() {
        // Sorts the list in place by start only. Ranges with the same start keep their relative
        // order because List.sort on an ArrayList is stable, and end values are never compared.
        rangeCodeArr.sort(java.util.Comparator.comparingInt(GradeRankValue::getStart));
    }
}
