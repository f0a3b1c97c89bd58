// Stand-in for the host platform's LargeTextProp: a text field property.
package kd.bos.entity.property;

public class LargeTextProp extends TextProp {
}
