package kd.swc.hcdm.common.applybill.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.swc.hcdm.common.applybill.enums.AdjStep;

/**
 * 定调薪字段管理：按步骤取输出字段
 */
public class DecAdjFieldManager {
    private final Set<String> fields = new LinkedHashSet<>();

    public DecAdjFieldManager outputsOf(AdjStep... steps) {
        for (AdjStep step : steps) {
            fields.addAll(step.getOutputs());
        }
        return this;
    }

    public List<String> toList() {
        return new ArrayList<>(fields);
    }

    public Set<String> toSet() {
        return new LinkedHashSet<>(fields);
    }
}
