/*
 * Configuration of one contrast property whose fields can only be set through the constructors.
 * getQueryFields supplies a default so callers always get a field list. The no-argument
 * constructor leaves every field null.
 */
package kd.sdk.swc.hcdm.common.dto.stdtab;

/**
 * 对照属性配置：id、名称与取值所在的基础资料
 */
public class ContrastPropConfigEntity {
    private Long id;
    private String name;
    private String entityNumber;

    public ContrastPropConfigEntity() {
    }

    public ContrastPropConfigEntity(Long id, String name, String entityNumber) {
        this.id = id;
        this.name = name;
        this.entityNumber = entityNumber;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    /**
     * Only the four-argument constructor sets this field. The three-argument one leaves it null,
     * which getQueryFields turns into the default.
     */
    private String queryFields;

    public ContrastPropConfigEntity(Long id, String name, String entityNumber, String queryFields) {
        this(id, name, entityNumber);
        this.queryFields = queryFields;
    }

    /** The base data of the property's values. */
    public String getObjectTypeIId() {
        return entityNumber;
    }

    /** The fields of the values shown in the template ("number,name" when not set). */
    public String getQueryFields() {
        // Null and empty strings both take the default. Any other value, such as "id,number", is
        // returned unchanged.
        return queryFields == null || queryFields.isEmpty() ? "number,name" : queryFields;
    }
}
