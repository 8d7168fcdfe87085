/* Stand-in for the platform: the salary parameters: the first stored record of the parameter entity, as a map. */
package kd.swc.hsbp.business.servicehelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class SWCSalaryParameterServiceHelper {
    public static Map<String, Object> getSalaryParam(String paramEntity) {
        List<DynamicObject> params = Store.load(paramEntity);
        return params.isEmpty() ? new HashMap<>() : new HashMap<>(params.get(0).values());
    }
}
