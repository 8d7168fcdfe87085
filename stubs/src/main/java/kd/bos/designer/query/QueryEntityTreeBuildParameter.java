/* Stand-in for the platform: what a field tree of an entity is built from. */
package kd.bos.designer.query;

import kd.bos.entity.MainEntityType;


public class QueryEntityTreeBuildParameter {
    private final MainEntityType entityType;
    private boolean includePKField;
    private boolean onlyPhysicsField;
    private boolean dynamicText;

    public QueryEntityTreeBuildParameter(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public boolean isIncludePKField() {
        return includePKField;
    }

    public void setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
    }

    public void setOnlyPhysicsField(boolean onlyPhysicsField) {
        this.onlyPhysicsField = onlyPhysicsField;
    }

    public void setDynamicText(boolean dynamicText) {
        this.dynamicText = dynamicText;
    }
}
