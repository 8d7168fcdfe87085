/*
 * Mutable bean for one grade of a standard table. getGradeIndex and getGradeName read the same
 * fields as getIndex and getName, so both spellings always agree, and setIndex or setName changes
 * both.
 */
package kd.sdk.swc.hcdm.common.dto.stdtab;

/**
 * 标准表的薪等
 */
public class SalaryGradeEntity {
    private Long stdTableId;
    private Long gradeId;
    /**
     * This is an int, so a grade whose index was never set reads 0.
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

    public Long getGradeId() {
        return gradeId;
    }

    public void setGradeId(Long gradeId) {
        this.gradeId = gradeId;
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

    public int getGradeIndex() {
        return getIndex();
    }

    public String getGradeName() {
        return getName();
    }
}
