/* Stand-in for the platform: a field property of the entity metadata. */
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {

    private int scale = 10;
    /** the formatter of the scale, rebuilt when cleared */
    private Object scaleHandler;

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }
}
