/*
 * Mutable carrier that goes into and comes back from the grade/rank range selection page. A fresh
 * instance starts with row 0, carry 0 and an empty, modifiable list.
 */
package kd.swc.hcdm.common.entity.salarystandard;

import java.util.ArrayList;
import java.util.List;

import kd.sdk.swc.hcdm.common.dto.stdtab.GradeRankValue;

/**
 * 薪等薪档范围选择页面的出入参：对照行、进位（标准薪档数，无薪档为 1）与所选范围
 */
public class GradeRankValueOutbound {
    private int rowIndex;
    private int carryBit;
    /**
     * getValueList hands out the live list, so callers may add to it directly, and setValueList
     * replaces the reference outright.
     */
    private List<GradeRankValue> valueList = new ArrayList<>();

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public int getCarryBit() {
        return carryBit;
    }

    public void setCarryBit(int carryBit) {
        this.carryBit = carryBit;
    }

    public List<GradeRankValue> getValueList() {
        return valueList;
    }

    public void setValueList(List<GradeRankValue> valueList) {
        this.valueList = valueList;
    }
}
