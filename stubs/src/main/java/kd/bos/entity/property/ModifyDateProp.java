// Stand-in for the host platform's ModifyDateProp: the date-time stamp the platform sets on save.
package kd.bos.entity.property;

public class ModifyDateProp extends DateTimeProp {
}
