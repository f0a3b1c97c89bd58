// Stand-in for the host platform's VarcharProp: a text field property.
package kd.bos.entity.property;

public class VarcharProp extends TextProp {
}
