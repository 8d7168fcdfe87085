/*
 * Mutable bean for one rank of a standard table, with rankLabel marking a standard or auxiliary
 * rank. getRankIndex and getRankName read the same fields as getIndex and getName, so setIndex or
 * setName changes both readings.
 */
package kd.sdk.swc.hcdm.common.dto.stdtab;

import kd.sdk.swc.hcdm.common.enums.SalaryRankLabelEnum;

/**
 * 标准表的薪档（标准档或辅助档）
 */
public class SalaryRankEntity {
    private Long stdTableId;
    private Long rankId;
    /**
     * Null until set, so code that compares it with SalaryRankLabelEnum constants must allow for
     * that.
     */
    private SalaryRankLabelEnum rankLabel;
    /**
     * This is an int, so an unset rank index reads 0, the same value an explicit 0 gives.
     */
    private int index;
    private String number;
    private String name;

    public Long getStdTableId() {
        return stdTableId;
    }

    public void setStdTableId(Long stdTableId) {
        this.stdTableId = stdTableId;
    }

    public Long getRankId() {
        return rankId;
    }

    public void setRankId(Long rankId) {
        this.rankId = rankId;
    }

    public SalaryRankLabelEnum getRankLabel() {
        return rankLabel;
    }

    public void setRankLabel(SalaryRankLabelEnum rankLabel) {
        this.rankLabel = rankLabel;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRankIndex() {
        return getIndex();
    }

    public String getRankName() {
        return getName();
    }
}
