/* Stand-in for the platform: a whole number of a print data row. */
package kd.bos.print.core.data.field;

public class LongField extends Field {
    public LongField(Long value) {
        super(value);
    }
}
