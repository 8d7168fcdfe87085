/* Stand-in for the platform: saves data entities to the store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;


public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] data) {
        Object[] ids = new Object[data.length];
        for (int i = 0; i < data.length; i++) {
            ids[i] = Store.save(data[i]);
        }
        return ids;
    }
}
