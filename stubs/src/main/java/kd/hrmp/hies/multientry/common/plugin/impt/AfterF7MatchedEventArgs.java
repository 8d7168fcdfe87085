/* Stand-in for the platform: the reference data an imported cell matched. */
package kd.hrmp.hies.multientry.common.plugin.impt;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterF7MatchedEventArgs extends kd.hr.impt.common.plugin.AfterF7MatchedEventArgs {
    public AfterF7MatchedEventArgs(String fieldId, JSONObject data, List<DynamicObject> baseDataDys) {
        super(fieldId, data, baseDataDys);
    }
}
