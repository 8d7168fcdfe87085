/* Stand-in for the platform: comparison kinds of a filter row. */
package kd.bos.entity.filter;


public enum CompareTypeEnum {
    EQUAL("67"), IN("17");

    private final String id;

    CompareTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
