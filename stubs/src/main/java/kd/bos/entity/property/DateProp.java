/* Stand-in for the platform: a field property of the entity metadata. */
package kd.bos.entity.property;

public class DateProp extends FieldProp {

    public java.text.DateFormat getDateFormat() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd");
    }
}
