/* Stand-in for the platform: the header columns (field keys, in order) of an import template of an entity; plug-ins may add index columns. */
package kd.hr.impt.common.plugin;

import java.util.List;

public class BeforeCreateHeaderColumnEventArgs {
    private final String entityId;
    private final List<String> headers;

    public BeforeCreateHeaderColumnEventArgs(String entityId, List<String> headers) {
        this.entityId = entityId;
        this.headers = headers;
    }

    public String getEntityId() {
        return entityId;
    }

    public List<String> getHeaders() {
        return headers;
    }
}
