/* Stand-in for the platform: a text value of a print data row. */
package kd.bos.print.core.data.field;

public class TextField extends Field {
    public TextField(String value) {
        super(value);
    }
}
