/* Stand-in for the platform: a date-time field property. */
package kd.bos.entity.property;


public class DateTimeProp extends DateProp {
}
