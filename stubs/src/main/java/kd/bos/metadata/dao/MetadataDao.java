/* Stand-in for the platform: the metadata store; ids are the metadata numbers of src/main/resources/metadata. */
package kd.bos.metadata.dao;

import kd.bos.metadata.entity.EntityMetadata;

public class MetadataDao {
    public static String getIdByNumber(String number, MetaCategory category) {
        return kd.bos.standin.Meta.raw(number).isEmpty() ? null : number;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        return id == null ? null : new EntityMetadata(id);
    }
}
