/*
 * Holds the basic parts of one salary standard table: the header entity, items, grades, ranks,
 * standard data cells, contrast properties and contrast rows, each behind a plain getter and
 * setter. Every field starts as an empty list or a new base entity, so getters never return null
 * unless a setter was given null. Setters keep the reference passed in rather than a copy, so a
 * caller that later changes that list changes this object too. The subclass's build methods for
 * contrast rows and standard data write through these setters.
 */
package kd.sdk.swc.hcdm.common.dto.stdtab;

import java.util.ArrayList;
import java.util.List;

/**
 * 标准表的基本数据：表头、定调薪项目、薪等、薪档、标准数据、对照属性与对照数据，供对比视图的表格使用
 */
public class SalaryStandardSmallEntryData {
    private SalaryStandardBaseEntity stdBaseEntity = new SalaryStandardBaseEntity();
    private List<SalaryStdItemEntity> itemEntities = new ArrayList<>();
    private List<SalaryGradeEntity> gradeEntities = new ArrayList<>();
    private List<SalaryRankEntity> rankEntities = new ArrayList<>();
    /**
     * Cells of the table, each tying one item, grade and rank to an amount and a salary point
     * count.
     */
    private List<SalaryStdDataEntity> stdDataEntities = new ArrayList<>();
    private List<ContrastPropEntity> contrastPropEntities = new ArrayList<>();
    private List<ContrastRowDataEntity> contrastRowEntities = new ArrayList<>();

    public SalaryStandardBaseEntity getStdBaseEntity() {
        return stdBaseEntity;
    }

    public void setStdBaseEntity(SalaryStandardBaseEntity stdBaseEntity) {
        this.stdBaseEntity = stdBaseEntity;
    }

    public List<SalaryStdItemEntity> getItemEntities() {
        return itemEntities;
    }

    public void setItemEntities(List<SalaryStdItemEntity> itemEntities) {
        this.itemEntities = itemEntities;
    }

    public List<SalaryGradeEntity> getGradeEntities() {
        return gradeEntities;
    }

    public void setGradeEntities(List<SalaryGradeEntity> gradeEntities) {
        this.gradeEntities = gradeEntities;
    }

    public List<SalaryRankEntity> getRankEntities() {
        return rankEntities;
    }

    public void setRankEntities(List<SalaryRankEntity> rankEntities) {
        this.rankEntities = rankEntities;
    }

    public List<SalaryStdDataEntity> getStdDataEntities() {
        return stdDataEntities;
    }

    public void setStdDataEntities(List<SalaryStdDataEntity> stdDataEntities) {
        this.stdDataEntities = stdDataEntities;
    }

    public List<ContrastPropEntity> getContrastPropEntities() {
        return contrastPropEntities;
    }

    public void setContrastPropEntities(List<ContrastPropEntity> contrastPropEntities) {
        this.contrastPropEntities = contrastPropEntities;
    }

    public List<ContrastRowDataEntity> getContrastRowEntities() {
        return contrastRowEntities;
    }

    public void setContrastRowEntities(List<ContrastRowDataEntity> contrastRowEntities) {
        this.contrastRowEntities = contrastRowEntities;
    }
}
