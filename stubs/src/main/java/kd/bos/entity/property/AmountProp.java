/* Stand-in for the platform: an amount field, whose precision and sign come from the currency field named
 * by "control" in its metadata. */
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {
    public String getControlPropName() {
        return getSpec() == null ? null : getSpec().getString("control");
    }
}
