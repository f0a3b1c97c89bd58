// Stand-in for the host platform's CreateDateProp: the date-time stamp the platform sets on save.
package kd.bos.entity.property;

public class CreateDateProp extends DateTimeProp {
}
