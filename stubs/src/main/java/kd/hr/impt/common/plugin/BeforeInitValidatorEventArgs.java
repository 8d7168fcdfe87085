/* Stand-in for the platform: the event before the import's validators start. */
package kd.hr.impt.common.plugin;

public class BeforeInitValidatorEventArgs {
    private final String entityId;

    public BeforeInitValidatorEventArgs(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }
}
