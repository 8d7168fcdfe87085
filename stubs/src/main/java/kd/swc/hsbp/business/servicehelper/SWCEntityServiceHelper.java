/* Stand-in for the platform: entity metadata helpers. */
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;

public class SWCEntityServiceHelper {
    /** The entity's properties, comma-joined, as a select list. */
    public static String getSelectProperties(String entityId) {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(entityId).getProperties()) {
            names.add(p.getName());
        }
        return String.join(",", names);
    }
}
