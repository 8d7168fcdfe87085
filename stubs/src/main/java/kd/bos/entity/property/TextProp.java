/* Stand-in for the platform: a field property of the entity metadata. */
package kd.bos.entity.property;

public class TextProp extends FieldProp {

    /** The longest text the field takes (the platform's default length). */
    public int getMaxLenth() {
        return 255;
    }
}
