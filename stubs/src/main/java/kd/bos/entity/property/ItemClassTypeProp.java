/* Stand-in for the platform: the field that holds which base data entity an item class field refers to; its types come from the metadata. */
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class ItemClassTypeProp extends FieldProp {
    private final Map<String, DynamicObjectType> itemTypes = new LinkedHashMap<>();

    public void addItemType(String entityId) {
        itemTypes.put(entityId, null);
    }

    public Map<String, DynamicObjectType> getItemTypes() {
        itemTypes.replaceAll((k, v) -> v == null ? EntityMetadataCache.getDataEntityType(k) : v);
        return itemTypes;
    }
}
