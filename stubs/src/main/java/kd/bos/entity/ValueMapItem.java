/* Stand-in for the platform: a value and name of a combo property. */
package kd.bos.entity;

public class ValueMapItem {
    private final String name;
    private final String value;

    public ValueMapItem(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
