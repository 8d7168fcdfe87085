package kd.sdk.swc.hcdm.common.dto.stdtab;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 标准表的完整数据：表头、定调薪项目、薪等、薪档、标准数据、对照属性与对照数据、显示参数，供各页面缓存与计算
 */
public class SalaryStandardEntryData {
    private SalaryStandardBaseEntity stdBaseEntity = new SalaryStandardBaseEntity();
    private List<SalaryStdItemEntity> itemEntities = new ArrayList<>();
    private List<SalaryGradeEntity> gradeEntities = new ArrayList<>();
    private List<SalaryRankEntity> rankEntities = new ArrayList<>();
    private List<SalaryStdDataEntity> stdDataEntities = new ArrayList<>();
    private List<AppliedRangeEntity> appliedRangeEntities = new ArrayList<>();
    private List<ContrastPropEntity> contrastPropEntities = new ArrayList<>();
    private List<ContrastRowDataEntity> contrastRowEntities = new ArrayList<>();
    private DisplayParamEntity displayParam = new DisplayParamEntity();
    private ViewControlParam viewControlParam = new ViewControlParam();
    private Map<Long, String> stdDataStrs = new LinkedHashMap<>();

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

    public List<AppliedRangeEntity> getAppliedRangeEntities() {
        return appliedRangeEntities;
    }

    public void setAppliedRangeEntities(List<AppliedRangeEntity> appliedRangeEntities) {
        this.appliedRangeEntities = appliedRangeEntities;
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

    public DisplayParamEntity getDisplayParam() {
        return displayParam;
    }

    public void setDisplayParam(DisplayParamEntity displayParam) {
        this.displayParam = displayParam;
    }

    public ViewControlParam getViewControlParam() {
        return viewControlParam;
    }

    public void setViewControlParam(ViewControlParam viewControlParam) {
        this.viewControlParam = viewControlParam;
    }

    public Map<Long, String> getStdDataStrs() {
        return stdDataStrs;
    }

    public void setStdDataStrs(Map<Long, String> stdDataStrs) {
        this.stdDataStrs = stdDataStrs;
    }

    public void buildViewControlParam(ViewControlParam viewControlParam) {
        this.viewControlParam = viewControlParam;
    }

    /** Keeps the standard data of each item as a string, keyed by item id. */
    public void buildStdDataStrs(Map<Long, String> itemLevelStdDataStr) {
        this.stdDataStrs = new LinkedHashMap<>(itemLevelStdDataStr);
    }

    public void buildContrastRowData(List<ContrastRowDataEntity> contrastRowEntities) {
        this.contrastRowEntities = contrastRowEntities;
    }
}
