/*
 * Describes one item of a salary standard table: the table and salary item it belongs to, its
 * index, label, the ranks it uses, and how its numbers are typed and rounded. It is a plain holder
 * with getters and setters and no checks. The rank id lists start empty, the int fields start at
 * 0, and the enum and Long fields start as null until set. getItemName is only another name for
 * getName.
 */
package kd.sdk.swc.hcdm.common.dto.stdtab;

import java.util.ArrayList;
import java.util.List;
import kd.sdk.swc.hcdm.common.enums.SalaryItemLabelEnum;
import kd.sdk.swc.hcdm.common.enums.StdItemUseRankRangeEnum;

/**
 * 标准表的定调薪项目及其薪档、辅助档、薪点属性
 */
public class SalaryStdItemEntity {
    private Long stdTableId;
    /**
     * Kept as a primitive int, so it reads 0 until set, and that cannot be told apart from an
     * explicit 0.
     */
    private int itemIndex;
    private Long salaryItemId;
    private String name;
    private SalaryItemLabelEnum itemLabel;
    /**
     * One of ALL, APPOINT or NO, but null until set, so callers reading it must handle a missing
     * value.
     */
    private StdItemUseRankRangeEnum itemUseRankRange;
    /**
     * Both id lists start empty, and their setters replace them with the caller's own list rather
     * than a copy.
     */
    private List<Long> itemUseStandardRankIds = new ArrayList<>();
    private List<Long> itemUseSpecialRankIds = new ArrayList<>();
    /**
     * These three flags are plain ints that start at 0; no range of values is enforced here.
     */
    private int itemIsUseSpecialRank;
    private int itemIsUseSalaryCount;
    private int itemIsUseSalaryRank;
    /**
     * Type, rounding and precision are stored as Long values that stay null until set; this class
     * does not interpret them.
     */
    private Long dataType;
    private Long dataRound;
    private Long dataPrecision;

    public Long getStdTableId() {
        return stdTableId;
    }

    public void setStdTableId(Long stdTableId) {
        this.stdTableId = stdTableId;
    }

    public int getItemIndex() {
        return itemIndex;
    }

    public void setItemIndex(int itemIndex) {
        this.itemIndex = itemIndex;
    }

    public Long getSalaryItemId() {
        return salaryItemId;
    }

    public void setSalaryItemId(Long salaryItemId) {
        this.salaryItemId = salaryItemId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SalaryItemLabelEnum getItemLabel() {
        return itemLabel;
    }

    public void setItemLabel(SalaryItemLabelEnum itemLabel) {
        this.itemLabel = itemLabel;
    }

    public StdItemUseRankRangeEnum getItemUseRankRange() {
        return itemUseRankRange;
    }

    public void setItemUseRankRange(StdItemUseRankRangeEnum itemUseRankRange) {
        this.itemUseRankRange = itemUseRankRange;
    }

    public List<Long> getItemUseStandardRankIds() {
        return itemUseStandardRankIds;
    }

    public void setItemUseStandardRankIds(List<Long> itemUseStandardRankIds) {
        this.itemUseStandardRankIds = itemUseStandardRankIds;
    }

    public List<Long> getItemUseSpecialRankIds() {
        return itemUseSpecialRankIds;
    }

    public void setItemUseSpecialRankIds(List<Long> itemUseSpecialRankIds) {
        this.itemUseSpecialRankIds = itemUseSpecialRankIds;
    }

    public int getItemIsUseSpecialRank() {
        return itemIsUseSpecialRank;
    }

    public void setItemIsUseSpecialRank(int itemIsUseSpecialRank) {
        this.itemIsUseSpecialRank = itemIsUseSpecialRank;
    }

    public int getItemIsUseSalaryCount() {
        return itemIsUseSalaryCount;
    }

    public void setItemIsUseSalaryCount(int itemIsUseSalaryCount) {
        this.itemIsUseSalaryCount = itemIsUseSalaryCount;
    }

    public int getItemIsUseSalaryRank() {
        return itemIsUseSalaryRank;
    }

    public void setItemIsUseSalaryRank(int itemIsUseSalaryRank) {
        this.itemIsUseSalaryRank = itemIsUseSalaryRank;
    }

    public Long getDataType() {
        return dataType;
    }

    public void setDataType(Long dataType) {
        this.dataType = dataType;
    }

    public Long getDataRound() {
        return dataRound;
    }

    public void setDataRound(Long dataRound) {
        this.dataRound = dataRound;
    }

    public Long getDataPrecision() {
        return dataPrecision;
    }

    public void setDataPrecision(Long dataPrecision) {
        this.dataPrecision = dataPrecision;
    }

    public String getItemName() {
        return getName();
    }
}
