/* Stand-in for the platform: hands out primary keys from the store's sequence. */
package kd.bos.orm.sequence;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DBRoute;
import kd.bos.standin.Store;

public class SequenceReader {
    public SequenceReader(DBRoute route) {
    }

    /** Gives every data entity, and every entry row in it, that has no primary key yet a new one. */
    public void autoSetPrimaryKey(DynamicObject[] dataEntities, DynamicObjectType type) {
        for (DynamicObject o : dataEntities) {
            if (o.getLong("id") == 0) {
                o.set("id", Store.newId());
            }
            for (Object v : o.values().values()) {
                if (v instanceof DynamicObjectCollection) {
                    autoSetPrimaryKey(((DynamicObjectCollection) v).toArray(new DynamicObject[0]), type);
                }
            }
        }
    }
}
