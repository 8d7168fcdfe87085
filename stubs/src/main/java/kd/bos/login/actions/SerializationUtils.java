/* Stand-in for the platform: JSON serialisation, handing on to fastjson. */
package kd.bos.login.actions;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
    public static String toJsonString(Object o) {
        return JSON.toJSONString(o);
    }
}
