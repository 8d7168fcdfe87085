/* Stand-in for the platform: the type of an entity or of an entry's rows, with its fields. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    public EntityType(String name) {
        super(name);
    }

    /** The fields by key: the properties other than id and seq. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (!"id".equals(p.getName()) && !"seq".equals(p.getName())) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }
}
