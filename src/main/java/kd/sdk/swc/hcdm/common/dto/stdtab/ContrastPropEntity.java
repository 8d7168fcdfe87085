/*
 * Mutable contrast property of a table. getPropConfigEntity builds a ContrastPropConfigEntity from
 * its id, name, entity number and query fields.
 */
package kd.sdk.swc.hcdm.common.dto.stdtab;

/**
 * 对照属性：标准表第三步的对照属性配置
 */
public class ContrastPropEntity {
    private Long propConfigId;
    private String name;
    private String entityNumber;
    /**
     * This is an int, so an unset index reads 0, not null.
     */
    private int index;

    public Long getPropConfigId() {
        return propConfigId;
    }

    public void setPropConfigId(Long propConfigId) {
        this.propConfigId = propConfigId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /** The configuration of the property. */
    public ContrastPropConfigEntity getPropConfigEntity() {
        // Returns a new object on every call, so changes to it do not reach this entity. A null
        // queryFields reads as "number,name" through the built config, but getQueryFields on this
        // class still returns null.
        return new ContrastPropConfigEntity(propConfigId, name, entityNumber, queryFields);
    }

    private String queryFields;

    public String getQueryFields() {
        return queryFields;
    }

    public void setQueryFields(String queryFields) {
        this.queryFields = queryFields;
    }
}
