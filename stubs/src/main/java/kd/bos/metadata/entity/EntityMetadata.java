/* Stand-in for the platform: the runtime metadata of an entity. */
package kd.bos.metadata.entity;

public class EntityMetadata {
    private final String key;

    public EntityMetadata(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
