/* Stand-in for the platform: serializes data entities to text (JSON of their values, references as ids) and back. */
package kd.bos.servicehelper.util;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.standin.Store;

/**
 * Null entries stay null in both directions. On the way back, deserialize converts each value
 * through Store.convert, using the type's property with the same key.
 */
public class DynamicObjectSerializeUtil {
    public static String serialize(Object[] objects, DynamicObjectType type) {
        JSONArray array = new JSONArray();
        for (Object o : objects) {
            array.add(o == null ? null : Store.copy((DynamicObject) o).values());
        }
        return array.toJSONString();
    }

    public static Object[] deserialize(String text, DynamicObjectType type) {
        JSONArray array = JSON.parseArray(text);
        Object[] objects = new Object[array.size()];
        for (int i = 0; i < objects.length; i++) {
            JSONObject values = array.getJSONObject(i);
            if (values != null) {
                DynamicObject o = new DynamicObject(type);
                for (Map.Entry<String, Object> e : values.entrySet()) {
                    o.set(e.getKey(), Store.convert(type.getProperty(e.getKey()), e.getValue()));
                }
                objects[i] = o;
            }
        }
        return objects;
    }
}
