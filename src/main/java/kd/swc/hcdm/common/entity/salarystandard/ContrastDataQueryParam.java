/*
 * Holds the selected value ids per contrast property id. It starts as an empty HashMap, and the
 * setter replaces it as given.
 */
package kd.swc.hcdm.common.entity.salarystandard;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 对比数据的查询条件：各对照属性（属性配置 id）选中的取值 id，未选为不限
 */
public class ContrastDataQueryParam {
    private Map<Long, List<Long>> propValues = new HashMap<>();

    public Map<Long, List<Long>> getPropValues() {
        return propValues;
    }

    public void setPropValues(Map<Long, List<Long>> propValues) {
        this.propValues = propValues;
    }
}
