/*
 * Carries everything a page needs about one salary standard table: the basic parts inherited from
 * the parent class, plus applied ranges, display settings, an edit switch and per-item data
 * strings. Callers fill it through the plain setters or through the build methods, which write the
 * same fields. The build methods for contrast rows and standard data only forward to the parent's
 * setters. Every field starts as an empty collection or a fresh object, so getters return non-null
 * values until a setter is given null.
 */
package kd.sdk.swc.hcdm.common.dto.stdtab;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 标准表的完整数据：表头、定调薪项目、薪等、薪档、标准数据、对照属性与对照数据、显示参数，供各页面缓存与计算
 */
public class SalaryStandardEntryData extends SalaryStandardSmallEntryData {
    private List<AppliedRangeEntity> appliedRangeEntities = new ArrayList<>();
    private DisplayParamEntity displayParam = new DisplayParamEntity();
    private ViewControlParam viewControlParam = new ViewControlParam();
    /**
     * Insertion-ordered map keyed by item id, so iterating it keeps the order in which the strings
     * were put in.
     */
    private Map<Long, String> stdDataStrs = new LinkedHashMap<>();

    public List<AppliedRangeEntity> getAppliedRangeEntities() {
        return appliedRangeEntities;
    }

    /**
     * Stores the caller's list itself rather than a copy, so later changes the caller makes to it
     * show through here.
     */
    public void setAppliedRangeEntities(List<AppliedRangeEntity> appliedRangeEntities) {
        this.appliedRangeEntities = appliedRangeEntities;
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
        // Copies into a new LinkedHashMap, so later changes to the caller's map do not reach this
        // object while its iteration order is kept; a null map makes the constructor throw.
        this.stdDataStrs = new LinkedHashMap<>(itemLevelStdDataStr);
    }

    public void buildContrastRowData(List<ContrastRowDataEntity> contrastRowEntities) {
        setContrastRowEntities(contrastRowEntities);
    }

    /** Takes the display settings from (property, value) pairs. */
    public SalaryStandardEntryData buildDisplayParamProp(List<DisplayParamPropEntity> props) {
        // Starts from a fresh entity and copies only the grade style, so any setting not named in
        // props falls back to a new entity's default instead of keeping its old value;
        // displayParam must not be null here.
        DisplayParamEntity param = new DisplayParamEntity();
        param.setDisplayGradeStyle(displayParam.getDisplayGradeStyle());
        for (DisplayParamPropEntity p : props) {
            // String.valueOf turns a null name into "null", which falls to the default branch
            // instead of throwing; unknown names are ignored, and for a name repeated in props the
            // last value wins.
            switch (String.valueOf(p.getPropertyName())) {
                case "displaySalaryRankSort":
                    param.setDisplaySalaryRankSort(p.getPropertyValue());
                    break;
                case "displaySalaryGradeSort":
                    param.setDisplaySalaryGradeSort(p.getPropertyValue());
                    break;
                case "displayOnlySalaryCount":
                    param.setDisplayOnlySalaryCount(p.getPropertyValue());
                    break;
                default:
                    break;
            }
        }
        this.displayParam = param;
        // Returns this so the call can be chained.
        return this;
    }

    public void buildStdData(List<SalaryStdDataEntity> stdDataEntities) {
        setStdDataEntities(stdDataEntities);
    }
}
