/* Stand-in for the platform: the event before the imported entity's metadata loads. */
package kd.hr.impt.common.plugin;

public class BeforeLoadEntityEventArgs {
    private final String entityId;

    public BeforeLoadEntityEventArgs(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }
}
