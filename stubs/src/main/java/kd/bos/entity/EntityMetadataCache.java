/* Stand-in for the platform: entity types from the metadata shipped in src/main/resources/metadata. */
package kd.bos.entity;

import kd.bos.standin.Meta;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityId) {
        // an entity object (bos_entityobject) kept in the store under a number id stands for the entity it names
        kd.bos.dataentity.entity.DynamicObject object = entityId != null && entityId.matches("\\d+")
            ? kd.bos.standin.Store.ref("bos_entityobject", entityId) : null;
        return Meta.type(object == null ? entityId : object.getString("number"));
    }
}
