/* Stand-in for the platform: the candidates a row's base data value matched; plug-ins may narrow them (exactly one is taken). */
package kd.hr.impt.common.plugin;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterF7MatchedEventArgs extends HRImportEventArgs {
    private final String fieldId;
    private final JSONObject data;
    private List<DynamicObject> baseDataDys;

    public AfterF7MatchedEventArgs(String fieldId, JSONObject data, List<DynamicObject> baseDataDys) {
        this.fieldId = fieldId;
        this.data = data;
        this.baseDataDys = baseDataDys;
    }

    public String getFieldId() {
        return fieldId;
    }

    public JSONObject getData() {
        return data;
    }

    public List<DynamicObject> getBaseDataDys() {
        return baseDataDys;
    }

    public void setBaseDataDys(List<DynamicObject> baseDataDys) {
        this.baseDataDys = baseDataDys;
    }
}
