/* Stand-in for the platform: the type of a base data entity, with its name and number properties. */
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNameProperty() {
        return getProperty("name") == null ? null : "name";
    }

    public String getNumberProperty() {
        return getProperty("number") == null ? null : "number";
    }
}
