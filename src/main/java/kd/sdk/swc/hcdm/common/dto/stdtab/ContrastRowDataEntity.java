package kd.sdk.swc.hcdm.common.dto.stdtab;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 对照数据行：各对照属性的取值（属性配置 id -> 取值 id）与对应的薪等薪档范围
 */
public class ContrastRowDataEntity {
    private int rowIndex;
    private Map<String, List<Object>> propValues = new LinkedHashMap<>();
    private List<GradeRankValue> rangeCode = new ArrayList<>();
    private String gradeRankRange;

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public Map<String, List<Object>> getPropValues() {
        return propValues;
    }

    public void setPropValues(Map<String, List<Object>> propValues) {
        this.propValues = propValues;
    }

    public List<GradeRankValue> getRangeCode() {
        return rangeCode;
    }

    public void setRangeCode(List<GradeRankValue> rangeCode) {
        this.rangeCode = rangeCode;
    }

    public String getGradeRankRange() {
        return gradeRankRange;
    }

    public void setGradeRankRange(String gradeRankRange) {
        this.gradeRankRange = gradeRankRange;
    }

    /** The values of each property, in the order of the properties; a property with no values gives an empty list. */
    public List<List<Object>> getStdContrastArrValue(List<ContrastPropEntity> props) {
        List<List<Object>> values = new ArrayList<>(props.size());
        for (ContrastPropEntity prop : props) {
            List<Object> v = propValues.get(String.valueOf(prop.getPropConfigId()));
            values.add(v == null ? new ArrayList<>() : v);
        }
        return values;
    }

    /** Keeps only the values of the given properties, as the values this row changes. */
    public void saveChangeFromArr(List<ContrastPropEntity> props) {
        Map<String, List<Object>> kept = new LinkedHashMap<>();
        for (ContrastPropEntity prop : props) {
            String key = String.valueOf(prop.getPropConfigId());
            if (propValues.containsKey(key)) {
                kept.put(key, propValues.get(key));
            }
        }
        propValues = kept;
    }

    /** The values of the row by property config id. */
    public Map<Long, List<Object>> getStdPropValueMap() {
        Map<Long, List<Object>> map = new LinkedHashMap<>();
        propValues.forEach((k, v) -> map.put(Long.valueOf(k), v));
        return map;
    }

    public static String serializeGradeRank(kd.sdk.swc.hcdm.common.dto.stdtab.match.GradeRankRangeRunTimeBean bean) {
        return com.alibaba.fastjson.JSON.toJSONString(bean);
    }

    /** The range kept in graderankrange, or null when there is none. */
    public static kd.sdk.swc.hcdm.common.dto.stdtab.match.GradeRankRangeRunTimeBean deserializeGradeRank(String value) {
        return value == null || !value.startsWith("{") ? null
            : com.alibaba.fastjson.JSON.parseObject(value, kd.sdk.swc.hcdm.common.dto.stdtab.match.GradeRankRangeRunTimeBean.class);
    }

    /** Keeps the grade/rank range (null for none) in its stored form. */
    public void setGradeRankRangeDBEntity(kd.sdk.swc.hcdm.common.dto.stdtab.match.GradeRankRangeRunTimeBean bean) {
        this.gradeRankRange = bean == null ? "" : serializeGradeRank(bean);
    }

    /** The values by property config id. */
    public void setStdContrastData(Map<Long, List<Object>> values) {
        propValues = new LinkedHashMap<>();
        values.forEach((k, v) -> propValues.put(String.valueOf(k), v));
    }

    private List<List<Object>> stdContrastArrValue = new ArrayList<>();

    /** The values of each property in the properties' order (as the constraint checks read them). */
    @SuppressWarnings("unchecked")
    public void setStdContrastArrValue(List<? extends List> values) {
        this.stdContrastArrValue = (List<List<Object>>) values;
    }

    public List<List<Object>> getStdContrastArrValue() {
        return stdContrastArrValue;
    }
}
