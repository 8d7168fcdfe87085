/* Stand-in for the platform: loads data entities from the store. */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;


public class BusinessDataServiceHelper {
    /**
     * Ignores selectProperties; the platform loads only those properties.
     */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return Store.ref(entityName, pk);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return Store.load(entityName, filters).toArray(new DynamicObject[0]);
    }
}
