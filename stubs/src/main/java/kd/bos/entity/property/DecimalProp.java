/* Stand-in for the platform: a field property of the entity metadata. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public class DecimalProp extends FieldProp {
    public boolean isZeroShow() {
        return getSpec() != null && getSpec().getBooleanValue("zeroshow");
    }

    public LocaleString getDisplayName() {
        return new LocaleString(getSpec() == null ? getName() : getSpec().getString("caption"));
    }

    private int scale = 10;
    /** the formatter of the scale, rebuilt when cleared */
    private Object scaleHandler;

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    private int precision = 23;

    /** The total digits of the field. */
    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }
}
