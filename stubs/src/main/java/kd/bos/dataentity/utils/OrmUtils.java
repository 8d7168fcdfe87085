/* Stand-in for the platform: copies a data entity. */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class OrmUtils {
    public static Object clone(DynamicObject data, boolean onlyDbProperty, boolean clearPrimaryKey) {
        return Store.copy(data);
    }
}
