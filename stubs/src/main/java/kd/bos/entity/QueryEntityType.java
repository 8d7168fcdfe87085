/* Stand-in for the platform: a query entity, which reads another entity. */
package kd.bos.entity;

public class QueryEntityType extends MainEntityType {
    private final String entityName;

    public QueryEntityType(String name, String entityName) {
        super(name);
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }
}
