/* Stand-in for the platform: data entities to text and back (each as its id and stored values). */
package kd.bos.servicehelper.util;


import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.standin.Store;

public final class DynamicObjectSerializeUtil {
    private DynamicObjectSerializeUtil() {
    }

    public static String serialize(Object[] objects, DynamicObjectType type) {
        List<Object> out = new ArrayList<>();
        for (Object o : objects) {
            out.add(Store.copy((DynamicObject) o).values());
        }
        return JSON.toJSONString(out);
    }

    public static Object[] deserialize(String json, DynamicObjectType type) {
        JSONArray arr = JSON.parseArray(json);
        Object[] out = new Object[arr.size()];
        for (int i = 0; i < out.length; i++) {
            DynamicObject o = new DynamicObject(type);
            for (Map.Entry<String, Object> e : ((JSONObject) arr.get(i)).entrySet()) {
                o.set(e.getKey(), Store.convert(type.getProperty(e.getKey()), e.getValue()));
            }
            out[i] = o;
        }
        return out;
    }
}
