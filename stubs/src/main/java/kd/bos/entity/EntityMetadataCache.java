/* Stand-in for the platform: entity types from the metadata shipped in src/main/resources/metadata. */
package kd.bos.entity;

import kd.bos.standin.Meta;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityId) {
        return Meta.type(entityId);
    }
}
