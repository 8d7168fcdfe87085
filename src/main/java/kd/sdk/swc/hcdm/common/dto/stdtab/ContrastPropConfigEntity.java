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
}
