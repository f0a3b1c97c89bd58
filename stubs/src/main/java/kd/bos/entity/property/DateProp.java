// Stand-in for the host platform's date field property: a date-time field kept without time.
package kd.bos.entity.property;

public class DateProp extends DateTimeProp {
}
